/*
 * Builds the contact screen by adding one tappable row per support channel to a content container
 * and one per social network to a second container. Each row comes from initializeButton, which
 * pairs an icon, a label and a click handler. Most handlers open a URI from string resources; the
 * phone rows first confirm in a dialog, and the Facebook and Instagram rows fall back to a web URI
 * when no app handles the app URI. The screen also shows the installed version and keeps
 * MainActivity.self.returnToContactUs true from view creation until the fragment is destroyed.
 */
package com.jalsatra.btt.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;

public class ContactUsFragment extends Fragment {
    private final static String TAG = "ContactUsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        ViewGroup content = rootView.findViewById(R.id.contact_container);
        ViewGroup social = rootView.findViewById(R.id.social_container);

        // Set on every view creation and cleared only in onDestroy, so the flag stays true across
        // view rebuilds while the fragment instance lives.
        MainActivity.self.returnToContactUs = true;

        // First section
        // Explanation FAQ
        ContactUsFragment.initializeButton(content, R.drawable.ic_contact_faq, R.string.contact_faq_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FAQ, manuals and web support each open one URI from string resources in whatever
                // app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_uri)));
                startActivity(intent);
            }
        });

        // Manuals
        ContactUsFragment.initializeButton(content, R.drawable.ic_contact_manuals, R.string.contact_manual_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manuals_uri)));
                startActivity(intent);
            }
        });

        // E-mail Support
        ContactUsFragment.initializeButton(content, R.drawable.ic_contact_email, R.string.contact_email_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with the mailto resource lets only handlers of that scheme answer;
                // if none is installed the failure is logged and the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.mailto_support)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "Unable to locate activity to launch e-mail intent");
                }
            }
        });

        // Web Support
        ContactUsFragment.initializeButton(content, R.drawable.ic_contact_web, R.string.contact_web_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_uri)));
                startActivity(intent);
            }
        });

        // Phone Support
        ContactUsFragment.initializeButton(content, R.drawable.ic_contact_call, R.string.contact_call_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog only offers to open the dialer; ACTION_DIAL below pre-fills the
                // number and leaves placing the call to the user.
                AlertDialog.Builder builder = UIHelpers.digAlertBuilder(getContext(), R.string.contact_call_title)
                        .setMessage(R.string.contact_call_message)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.call_uri)));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    // Nothing to do
                                }
                            }
                        });
                // The builder is created regardless, but it is only shown, and kept in the
                // activity's mDialog, while the activity instance exists.
                if (MainActivity.self != null) {
                    MainActivity.self.mDialog = builder.show();
                }
            }
        });

        // US Toll-free support number
        if ("US".equals(getString(R.string.country))) {
            ContactUsFragment.initializeButton(content, R.drawable.ic_contact_call, R.string.contact_call_800_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same dialog flow as the phone row above, differing only in the title and in
                    // dialing the call_800_uri number.
                    AlertDialog.Builder builder = UIHelpers.digAlertBuilder(getContext(), R.string.contact_call_800_title)
                            .setMessage(R.string.contact_call_message)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.call_800_uri)));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        // Nothing to do
                                    }
                                }
                            });
                    if (MainActivity.self != null) {
                        MainActivity.self.mDialog = builder.show();
                    }
                }
            });
        }

        // Second section
        // Facebook
        ContactUsFragment.initializeButton(social, R.drawable.ic_contact_facebook, R.string.contact_facebook_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app URI is tried first; on ActivityNotFoundException the same ACTION_VIEW
                // intent is reused with its data swapped to the web URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_app_uri)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "Unable to locate activity to launch Facebook app intent");
                    intent.setData(Uri.parse(getString(R.string.facebook_uri)));
                    startActivity(intent);
                }
            }
        });

        // Twitter
        ContactUsFragment.initializeButton(social, R.drawable.ic_contact_twitter, R.string.contact_twitter_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twitter, YouTube and Pinterest rows open a single web URI with no fallback,
                // unlike the Facebook and Instagram rows.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_uri)));
                startActivity(intent);
            }
        });

        // YouTube
        ContactUsFragment.initializeButton(social, R.drawable.ic_contact_youtube, R.string.contact_youtube_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_uri)));
                startActivity(intent);
            }
        });

        // Pinterest
        ContactUsFragment.initializeButton(social, R.drawable.ic_contact_pinterest, R.string.contact_pinterest_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pinterest_uri)));
                startActivity(intent);
            }
        });

        // Instagram
        ContactUsFragment.initializeButton(social, R.drawable.ic_contact_instagram, R.string.contact_instagram_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same app-then-web fallback as the Facebook row, using the Instagram app and web
                // URIs.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.instagram_app_uri)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "Unable to locate activity to launch Instagram app intent");
                    intent.setData(Uri.parse(getString(R.string.instagram_web_uri)));
                    startActivity(intent);
                }
            }
        });

        String version;
        try {
            // Flag 0 asks the package manager for no extra sections; only versionName and the long
            // version code are needed for the label.
            PackageInfo packageInfo = getContext().getPackageManager().
                getPackageInfo(getContext().getPackageName(), 0);
            // Both values are formatted into the app_version_label resource, name first, then
            // code.
            version = getString(R.string.app_version_label, packageInfo.versionName, packageInfo.getLongVersionCode());
        }
        catch (PackageManager.NameNotFoundException ex) {
            // An empty label keeps the version TextView blank instead of failing view creation
            // when the package lookup throws.
            version = "";
            Log.w(TAG, "Unable to locate application version name in package");
        }

        ((TextView) rootView.findViewById(R.id.app_version)).setText(version);

        return rootView;
    }

    /**
     * Inflates one item row and one divider against the parent so they get its layout params, then
     * appends them in that order; every row, the last included, is followed by a divider, and rows
     * appear in the order of calls.
     */
    private static void initializeButton(ViewGroup parent, int iconRes, int textRes, View.OnClickListener onClickListener)
    {
        View content = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_us_item, parent, false);
        View divider = LayoutInflater.from(parent.getContext()).inflate(R.layout.divider_contact, parent, false);
        TextView itemTextView = content.findViewById(R.id.item_text);
        itemTextView.setText(textRes);
        content.setOnClickListener(onClickListener);
        parent.addView(content);
        parent.addView(divider);

        ImageView itemIconView = content.findViewById(R.id.item_icon);
        itemIconView.setImageResource(iconRes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreateView when the fragment itself is destroyed, not when only
        // its view is.
        MainActivity.self.returnToContactUs = false;
    }
}
