/*
 * Shows the help menu list and turns taps into actions: once the activity exists, it attaches an
 * EHOIHelpAdapter to the list along with a click listener that switches on the row position.
 * Header rows do nothing. The other rows open the legal screen, hand one of two web addresses to
 * whatever app can view it, or show the support or log dialog on the activity's fragment manager.
 */
package com.alterix.monitor_ble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class EHOIHelpFragment extends Fragment {
    private static final String PURCHASE_URL = "https://www.shop.example/product/alert-sensor/";
    private static final String VIDEO_URL = "https://youtu.be/I85uOKzquQo";

    private EHOIHelpAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to the container itself.
        View v = inflater.inflate(R.layout.activity_help, container, false);
        return v;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new EHOIHelpAdapter(getActivity());
        // The list is looked up through the activity, not through the view returned by
        // onCreateView, so the id base_list_view must be found in the activity's view tree.
        ListView l = (ListView) getActivity().findViewById(R.id.base_list_view);
        l.setAdapter(mAdapter);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Cases follow the adapter's row order: 0, 3 and 5 are headers. For example, a tap
                // on row 4 builds an ACTION_VIEW intent for the video address.
                switch (position) {
                    case EHOIHelpAdapter.HEADER_POS_ABOUT:
                        // No action for header
                        break;
                    case 1: // EHOI_POS_ABOUT
                        Intent intent = new Intent(getActivity().getApplicationContext(), LegalActivity.class);
                        startActivity(intent);
                        break;
                    case 2: // EHOI_PURCHASE
                        Intent purchaseIntent = new Intent(Intent.ACTION_VIEW);
                        purchaseIntent.setData(Uri.parse(PURCHASE_URL));
                        startActivity(purchaseIntent);
                        break;
                    case EHOIHelpAdapter.HEADER_POS_VIDEOS:
                        // No action for header
                        break;
                    case 4: // EHOI_SETUP_VIDEO
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                        videoIntent.setData(Uri.parse(VIDEO_URL));
                        startActivity(videoIntent);
                        break;
                    case EHOIHelpAdapter.HEADER_POS_SOCIAL:
                        // No action for header
                        break;
                    case 6: // EHOI_WARNING_TITLE
                        DialogFragment reachSupportPrompt = EHOIHelpPromptDialog.newInstance(R.string.ehoi_warning_title);
                        reachSupportPrompt.show(getActivity().getSupportFragmentManager(), "help_dialog");
                        break;
                    case 7: // EHOI_TV_LOGTITLE
                        // Row 7 has no break, so control falls into default, which only breaks;
                        // the tags passed to show let the fragment manager find each dialog again.
                        DialogFragment logFragment = EHOILogPromptDialog.newInstance(R.string.ehoi_tv_logtitle);
                        logFragment.show(getActivity().getSupportFragmentManager(), "log_dialog");
                    default:
                        break;
                }
            }
        });
    }
}
