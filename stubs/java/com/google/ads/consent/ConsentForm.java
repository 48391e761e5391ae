// Stand-in for Google's consent SDK (an ad service, not rebuilt here). The form is a plain dialog
// that offers the options the app asked for; the choice is kept as the consent status.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        // Reports the form loaded at once and fetches nothing, unlike Google's consent SDK, which
        // loads its form asynchronously first.
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        final ConsentStatus[] options = builder.options.toArray(new ConsentStatus[0]);
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].name();
        }
        new AlertDialog.Builder(builder.context)
                .setTitle(String.valueOf(builder.privacyUrl))
                .setCancelable(false)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentInformation.getInstance(builder.context).setConsentStatus(options[which]);
                        // Always passes false for userPrefersAdFree in this stub, while the SDK's
                        // form can report an ad-free choice.
                        builder.listener.onConsentFormClosed(options[which], false);
                    }
                })
                .show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private final List<ConsentStatus> options = new ArrayList<>();
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
