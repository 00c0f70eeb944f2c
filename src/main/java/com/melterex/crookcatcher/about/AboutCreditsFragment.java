package com.melterex.crookcatcher.about;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * Lists credit cards in three sections (translations, code, other). Each section is built from
 * parallel string arrays in resources.
 */
public class AboutCreditsFragment extends BaseFragment {

    // Layout elements
    private ViewGroup rootView;
    /**
     * Kept from onCreateView so addCreditEntryWithLink can inflate cards later.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.inflater = inflater;
        rootView = (ViewGroup) this.inflater.inflate(R.layout.fragment_about_credits, container, false);

        ErrorReporter.INSTANCE.setCurrentScreen(getActivity(), "About/Credits");
        // The result of getActivity() is cast to MainActivity, so this fragment only works inside one.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.content), ((MainActivity) getActivity()).getCurrentConfiguration());

        LinearLayout translationsHolder = rootView.findViewById(R.id.about_credits_translations_holder);
        LinearLayout codeHolder = rootView.findViewById(R.id.about_credits_code_holder);
        LinearLayout otherHolder = rootView.findViewById(R.id.about_credits_other_holder);

        // Set texts

        // Translations
        String[] translations = getResources().getStringArray(R.array.licensesTranslations);
        String[] translationsAuthors = getResources().getStringArray(R.array.licensesTranslationsAuthors);
        // Parallel arrays: licensesTranslationsAuthors needs at least as many entries as
        // licensesTranslations, or the loop throws ArrayIndexOutOfBoundsException. An empty source
        // array adds no cards.
        for (int i = 0; i < translations.length; i++) {
            addCreditEntry(translationsHolder, translations[i], translationsAuthors[i]);
        }

        // Code
        String[] code = getResources().getStringArray(R.array.licensesCodeSources);
        String[] codeAuthors = getResources().getStringArray(R.array.licensesCodeAuthors);
        String[] codeLinks = getResources().getStringArray(R.array.licensesCodeLinks);
        // The authors and links arrays each need at least as many entries as code. Index i pairs
        // one source with its author and link.
        for (int i = 0; i < code.length; i++) {
            addCreditEntryWithLink(codeHolder, code[i], codeAuthors[i], codeLinks[i]);
        }

        // Other
        String[] other = getResources().getStringArray(R.array.licensesOther);
        String[] otherAuthors = getResources().getStringArray(R.array.licensesOtherAuthors);
        String[] otherLinks = getResources().getStringArray(R.array.licensesOtherLinks);
        // The same pairing rule applies to the other, authors and links arrays.
        for (int i = 0; i < other.length; i++) {
            addCreditEntryWithLink(otherHolder, other[i], otherAuthors[i], otherLinks[i]);
        }



        return rootView;
    }

    private void addCreditEntry(final ViewGroup holder, String source, String author) {
        // A null link hides the website button on the card.
        addCreditEntryWithLink(holder, source, author, null);
    }

    /**
     * rootView only supplies layout params for inflation. attachToRoot is false, so the card joins
     * the holder only at the final addView. A null source or author leaves that text view as
     * inflated.
     */
    private void addCreditEntryWithLink(final ViewGroup holder, String source, String author, final String link) {

        // Inflate card from layout
        ViewGroup card = (ViewGroup) AboutCreditsFragment.this.inflater.inflate(R.layout.license_card, rootView, false);

        // Get TextViews from layout
        TextView sourceTV = null;
        TextView authorTV = null;
        TextView websiteButton = card.findViewById(R.id.tbtn_website);

        // Set texts

        if (link != null) {
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(link);
                }
            });
        } else {
            websiteButton.setVisibility(View.GONE);
        }

        // Source
        if(source != null) {
            sourceTV = card.findViewById(R.id.tvSource);
            if (sourceTV != null) {
                sourceTV.setText(source);
            }
        }

        // Author
        if(author != null) {
            authorTV = card.findViewById(R.id.tvAuthor);
            if (authorTV != null) {
                authorTV.setText(author);
            }
        }

        // Add card
        holder.addView(card);
    }

    private void openUrl(String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout adjustment with the new configuration, as onCreateView did with the
        // one from MainActivity.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.content), newConfig);
    }
}
