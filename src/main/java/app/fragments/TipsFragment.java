/*
 * Shows baby-care tips from a text asset, one per step of a StepperView, with two tabs choosing
 * between safety.txt and sleeping.txt. Selecting a tab clears the shown tips, starts a loader and
 * reads the file on a new thread into two parallel lists, titles and linkified bodies, both
 * guarded by one lock. When the read ends, a callback on the UI thread hides the loader and hands
 * both arrays to the stepper. Choosing a step shows the matching body with clickable web, e-mail
 * and phone links and scrolls back to the top.
 */
package app.fragments;

import databinding.FragmentTipsBinding;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.databinding.DataBindingUtil;

import baby.ThemeHelper;

import com.zenvira.library.Log;
import com.zenvira.library.views.StepperView;
import com.zenvira.whitenoise.baby.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TipsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, StepperView.OnStepperItemSelectedListener {

    public static TipsFragment newInstance() {
        return new TipsFragment();
    }

    /**
     * Runs on the UI thread once a background read has finished.
     */
    private interface TipsCallback {
        void onLoaded();
    }

    /**
     * Guards tips and tipSpannables, which the loader thread rebuilds while the UI thread reads
     * them.
     */
    private final Object lock = new Object();
    private FragmentTipsBinding binding;

    /**
     * Raw lists: tips holds String titles and tipSpannables holds Spannable bodies, and entry i of
     * each comes from the same title-body pair in the file.
     */
    private ArrayList tips;
    private ArrayList tipSpannables;

    @Override
    public String getTitle() {
        return "Baby Tips";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_tips, container, false);

        binding.tabGroup.setOnCheckedChangeListener(this);

        // Setup the stepper assets with colors
        Resources resources = getResources();
        Drawable nextDrawable = resources.getDrawable(R.drawable.ic_tips_next);
        Drawable prevDrawable = resources.getDrawable(R.drawable.ic_tips_prev);
        int drawableColor = ThemeHelper.getCustomColor(R.color.stepper_arrow_tint);
        // The arrow icons are tinted with the theme colour; a missing drawable is passed to the
        // stepper untinted as null.
        if (nextDrawable != null) {
            nextDrawable.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (prevDrawable != null) {
            prevDrawable.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);
        }

        binding.stepperView.setOnItemSelectedListener(this);
        binding.stepperView.setLooping(false);
        binding.stepperView.setNextButtonDrawable(nextDrawable);
        binding.stepperView.setPreviousButtonDrawable(prevDrawable);

        // Setup the defaults
        binding.tipText.setTextColor(ThemeHelper.getFontColor());
        binding.tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());
        binding.stepperView.setTextColor(ThemeHelper.getFontColor());
        binding.stepperView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getExtraLargeFontSize());

        // Setup phone link colors
        int linkColor = ThemeHelper.getLinkColor();
        binding.tipText.setLinkTextColor(linkColor);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Checking the sleeping tab, if it isn't already checked, fires onCheckedChanged, which
        // starts the first load.
        binding.tabGroup.check(R.id.sleepingTab);

    }

    private TipsCallback loadedCallback = new TipsCallback() {
        @Override
        public void onLoaded() {
            // The loader is hidden before the null check, so a read that left no lists still stops
            // the spinner.
            hideLoader();

            synchronized (lock) {
                if (tips == null || tipSpannables == null) {
                    return;
                }

                // Passing arrays of exact size makes toArray return typed String and Spannable
                // arrays, so the casts hold.
                String[] arrayString = (String[]) tips.toArray(new String[tips.size()]);
                Spannable[] arraySpan = (Spannable[]) tipSpannables.toArray(new Spannable[tipSpannables.size()]);
                binding.stepperView.setLabelsAndValues(arrayString, arraySpan);
            }

        }
    };

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int selected) {
        selectTab(selected);
    }

    public void selectTab(final int selected) {

        int fontColor = ThemeHelper.getFontColor();
        int fontColorShade = ThemeHelper.getCustomColor(R.color.theme_font_shade);

        switch (selected) {
            case R.id.safetyTab: {
                binding.safetyTab.setTextColor(fontColor);
                binding.sleepingTab.setTextColor(fontColorShade);
                // Old tips are cleared before the new read so they don't stay on screen while the
                // loader runs.
                clearTips();
                showLoader();
                loadTipsAsync("safety.txt", loadedCallback);
            }
            break;
            case R.id.sleepingTab: {
                binding.sleepingTab.setTextColor(fontColor);
                binding.safetyTab.setTextColor(fontColorShade);
                clearTips();
                showLoader();
                loadTipsAsync("sleeping.txt", loadedCallback);
            }
            break;
            default: {
                Log.e("TipsFragment", "Unknown tab selected: " + selected);
            }
        }
    }

    @Override
    public void onStepperItemSelected(StepperView view, int position, boolean automatically) {
        synchronized (lock) {
            if (tipSpannables == null) {
                return;
            }

            // tipSpannables can be one shorter than tips when a file ends on a title, so
            // out-of-range positions are ignored.
            if (position >= 0 && position < tipSpannables.size()) {
                Spannable spannable = (Spannable)tipSpannables.get(position);
                binding.tipText.setText(spannable);
                // LinkMovementMethod makes the spans added by linkifyPhones respond to taps.
                binding.tipText.setMovementMethod(LinkMovementMethod.getInstance());
                binding.scrollView.fullScroll(ScrollView.FOCUS_UP);
                binding.scrollView.smoothScrollTo(0, 0);
            }
        }
    }


    private void clearTips() {

        if (tips != null) {
            tips.clear();
        }
        if (tipSpannables != null) {
            tipSpannables.clear();
        }

        binding.tipText.setText("");
        binding.stepperView.clearData();
    }

    /**
     * Turns "[]" into a bullet and "[ ]" into a check mark; for example, "[] Warm bath" becomes "•
     * Warm bath". Null or empty text is returned as is.
     */
    private String formatBullets(String text) {
        if (text == null || text.length() == 0)
            return text;
        text = text.replace("[]", "\u2022");
        text = text.replace("[ ]", "\u2713");
        return text;
    }

    private void hideLoader() {
        binding.loadingView.stopAnimating();
        binding.loadingView.hide();
    }

    private void showLoader() {
        binding.loadingView.setText("");
        binding.loadingView.startAnimating();
        binding.loadingView.show();
    }

    private void linkifyPhones(SpannableString str) {
        // Web and e-mail links use Linkify's rules; phone numbers use a custom match filter.
        Linkify.addLinks(str, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // The standard transform reduces the matched text to digits and plus signs for the tel:
        // URI.
        Linkify.TransformFilter transformFilter = Linkify.sPhoneNumberTransformFilter;
        SpannableString spannable = str;
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public final boolean acceptMatch(CharSequence cs, int start, int end) {
                // Counts digits and accepts at the sixth, so "555-1234" (7 digits) becomes a link
                // and "12-34" (4 digits) does not.
                int digitCount = 0;
                for (int i = start; i < end; ++i) {
                    if (Character.isDigit(cs.charAt(i))) {
                        ++digitCount;

                        // Six or more digits count as a phone number.
                        if (digitCount >= 6) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        Linkify.addLinks(spannable, Patterns.PHONE, "tel:", matchFilter, transformFilter);
    }

    private Spannable toSpannable(String str) {
        //linkify web links, e-mails and phone numbers
        SpannableString ss = new SpannableString(str);
        linkifyPhones(ss);
        return ss;
    }

    /**
     * "||" separates pieces, and the pieces alternate between title and body, starting with a
     * title. For example, "Sleep||Put baby on back" adds "Sleep" to tips and leaves "Put baby on
     * back\n" buffered as a body, which later lines extend until the next separator closes it.
     * Body lines keep their line breaks, while title lines are joined without them.
     */
    private void readTipsFile(String file) {
        synchronized (lock) {

            try {

                // Fresh lists are made under the lock, so readers never see a half-replaced pair.
                tips = new ArrayList();
                tipSpannables = new ArrayList();

                AssetManager assets = getResources().getAssets();
                InputStream inputStream = assets.open(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder buff = new StringBuilder();
                boolean spannable = false;

                while ((line = reader.readLine()) != null) {
                    String[] pieces = line.split("\\|\\|");
                    // A line made only of separators splits to no pieces and is skipped, so it
                    // neither closes an entry nor switches between title and body.
                    if (pieces.length == 0) {
                        continue;
                    }

                    if (pieces.length > 1) {
                        // Each separator closes the current entry and switches between titles and tip texts.
                        for (int i = 0; i < pieces.length; i++) {
                            buff.append(pieces[i]);
                            if (spannable) {
                                buff.append("\n");
                            }
                            if (i + 1 < pieces.length) {
                                // Every piece but the last on a line closes an entry; the last
                                // stays buffered because later lines may continue it.
                                String value = buff.toString().trim();
                                value = formatBullets(value);
                                buff = new StringBuilder();
                                if (spannable) {
                                    tipSpannables.add(toSpannable(value));
                                } else {
                                    tips.add(value);
                                }

                                spannable = !spannable;
                            }
                        }
                    } else {
                        // Just push this bad boy up and keep going.
                        buff.append(pieces[0]);
                        if (spannable) {
                            buff.append("\n");
                        }
                    }
                }

                // If we hit the end of the document and still have buffered text, store it.
                if (buff.length() > 0) {
                    String value = buff.toString().trim();
                    value = formatBullets(value);
                    if (spannable) {
                        tipSpannables.add(toSpannable(value));
                    } else {
                        tips.add(value);
                    }
                }

                reader.close();


            } catch (Exception ex) {
                // On failure the lists keep whatever entries were parsed before the error, and the
                // callback still runs.
                Log.e("TipsFragment", "Failed to read tips from file: " + ex.getMessage());
            }

        }


    }



    private void loadTipsAsync(String file, final TipsCallback callback) {
        // Each call starts its own thread; readTipsFile serialises the threads on the lock.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                readTipsFile(file);

                final Activity activity = getActivity();
                // If the fragment is detached when the read ends, the callback is skipped and the
                // loader stays shown.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                        }
                    });
                }


            }
        });
        thread.start();
    }

}
