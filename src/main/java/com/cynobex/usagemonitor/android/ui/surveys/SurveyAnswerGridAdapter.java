/*
 * Feeds a ListView in which each row is a horizontal strip of checkable answer cells, so one list
 * item holds several answers. The constructor works out how many 96dp cells fit across the screen
 * and uses half of the leftover width as left padding. getCount and getView turn row positions
 * into answer indexes using that column count. Selection lives in a boolean array parallel to the
 * answers. The cell click listener, restoreSelection and the clear helpers change it; hasSelection
 * and getSelectedAnswers read it. Single-choice questions clear everything on a tap. Other
 * questions let non-exclusive answers be picked together, while an exclusive answer ends up alone.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.ImageFileStore;
import com.quavatix.usagemonitor.android.surveys.PresentationParams;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;

import java.util.ArrayList;
import java.util.List;

public class SurveyAnswerGridAdapter extends BaseAdapter {

    /**
     * Overwritten in the constructor from the screen width. ViewHolder sizes its cell array from
     * it.
     */
    private int columnCount = 3;
    private int gridPadding = 0;

    private final Context context;
    private final SurveyAnswerDefinition[] answers;
    /**
     * Parallel to answers: selected[i] is the state of answers[i]. Starts all false.
     */
    private final boolean[] selected;

    private SurveyInstance surveyInstance;
    private String surveyId;

    private SurveyQuestionFragment.SurveyAnswersListener listener;
    private SurveyQuestionDefinition question;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the answer index set in getView, or -1 for an empty cell in the last row.
            int position = ((Integer) v.getTag()).intValue();
            if (position != -1) {
                boolean exclusive = answers[position].isExclusive();
                boolean wasSelected = selected[position];

                // For a non-single question, tapping a non-exclusive answer, or an exclusive one
                // that is already on, clears only the exclusive answers. Tapping an exclusive
                // answer that is off clears everything. For example, with A and B selected,
                // tapping an exclusive answer leaves only that answer on. A single question always
                // clears everything.
                if (!question.getQuestionType().equals(SurveyTypes.QuestionType.SINGLE) && (!exclusive || selected[position])) {
                    clearExclusiveSelection();
                } else {
                    clearSelection();
                }

                // Uses wasSelected, read before the clear, so tapping an answer that is already on
                // turns it off.
                selected[position] = !wasSelected;
                ((CheckedTextView) v).setChecked(selected[position]);
                // Older versions show selection as a background colour, matching the same branch
                // in getView.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Use a background color instead
                    if (selected[position]) {
                        v.setBackgroundColor(context.getResources().getColor(R.color.fact_panel));
                    } else {
                        v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }
                }

                SurveyAnswerInstance answerSelected = new SurveyAnswerInstance(question);
                answerSelected.setAnswerId(answers[position].getAnswerId());
                // The listener receives only the tapped answer id, even when the tap turned it
                // off. The full selection comes from getSelectedAnswers.
                listener.onAnswerSaved(question, answerSelected);
            }
        }
    };

    public SurveyAnswerGridAdapter(Activity context, SurveyAnswerDefinition[] answers, SurveyQuestionFragment.SurveyAnswersListener listener, SurveyQuestionDefinition question, SurveyInstance surveyInstance) {
        this.context = context;
        this.answers = answers;
        this.selected = new boolean[answers.length];
        this.listener = listener;
        this.question = question;
        this.surveyInstance = surveyInstance;
        this.surveyId = surveyInstance.getId();

        int width = getScreenWidth(context);

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // Density is the screen dpi divided by 160, used to convert between pixels and dp.
        float density = (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        float dpWidth = width / density;

        float gridItemWidth = 96;
        // Example: a 1080-pixel wide screen at 480 dpi has density 3 and a dpWidth of 360. That
        // gives 3 columns (288dp), and the 72dp left over makes gridPadding (72 × 3) / 2 = 108
        // pixels.
        columnCount = (int) (dpWidth / gridItemWidth);
        float remainingWidth = dpWidth % gridItemWidth;
        // Converted back to pixels, because it is passed to setPadding.
        gridPadding = (int) ((remainingWidth * density) / 2);
    }

    /**
     * Returns the default display's width in pixels, using getSize where it is available.
     */
    private int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        return width;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable; clicks are handled by the individual answer views
        return false;
    }

    @Override
    public int getCount() {
        // number of rows is the answer count / column count
        int count = answers.length / columnCount;
        // Rounds up for a partial last row. For example, 7 answers in 3 columns give 2 full rows
        // plus 1, so 3 rows.
        if ((answers.length % columnCount) != 0)
            count++;

        return count;
    }

    @Override
    public Object getItem(int position) {
        return answers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean hasSelection() {
        for (boolean answer : selected) {
            if (answer)
                return true;
        }
        return false;
    }

    /**
     * Marks only answers that are not disabled for this survey instance. Stored ids that match no
     * answer are ignored. notifyDataSetChanged redraws the visible rows.
     */
    public void restoreSelection(final List<SurveyAnswerInstance> previousAnswers) {
        for (int cnt = 0; cnt < selected.length; ++cnt) {
            selected[cnt] = false;
        }

        for (SurveyAnswerInstance sai : previousAnswers) {
            for (int defIndex = 0; defIndex < answers.length; ++defIndex) {
                if (answers[defIndex].getAnswerId().equals(sai.getAnswerId())) {
                    if(!answers[defIndex].getPresentationParams().getDisabled(surveyInstance)) {
                        selected[defIndex] = true;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lists the selected answers in definition order, each carrying only its answer id.
     */
    public List<SurveyAnswerInstance> getSelectedAnswers() {
        List<SurveyAnswerInstance> answerList = new ArrayList<SurveyAnswerInstance>();

        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
                answerInstance.setAnswerId(answers[i].getAnswerId());
                answerList.add(answerInstance);
            }
        }
        return answerList;
    }

    private void clearSelection() {
        for (int cnt = 0; cnt < answers.length; ++cnt) {
            selected[cnt] = false;
        }
        // Asks the list to rebind its rows, so cleared cells lose their check.
        notifyDataSetChanged();
    }

    private void clearExclusiveSelection() {
        for (int cnt = 0; cnt < answers.length; ++cnt) {
            if (answers[cnt].isExclusive())
                selected[cnt] = false;
        }
        notifyDataSetChanged();
    }

    /**
     * One per row view, holding columnCount cells, so it relies on columnCount not changing after
     * construction.
     */
    private class ViewHolder {
        public CheckedTextView[] gridItems = new CheckedTextView[columnCount];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row and its cells are built only when there is no recycled view to reuse.
        if (convertView == null) {
            // Each row is a horizontal layout holding one item per column
            LinearLayout newView = new LinearLayout(context);
            newView.setOrientation(LinearLayout.HORIZONTAL);
            newView.setPadding(gridPadding, 0, 0, 0);

            viewHolder = new ViewHolder();
            for (int cnt = 0; cnt < columnCount; ++cnt) {
                CheckedTextView view = (CheckedTextView) LayoutInflater.from(context).inflate(R.layout.answers_grid_item, newView, false);
                view.setClickable(true);
                view.setOnClickListener(clickListener);
                viewHolder.gridItems[cnt] = view;
                newView.addView(view);
            }
            newView.setTag(viewHolder);
            convertView = newView;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the view with the correct info
        for (int cnt = 0; cnt < columnCount; ++cnt) {
            CheckedTextView gridItem = viewHolder.gridItems[cnt];
            // For example, row 2 with 3 columns covers answers 6, 7 and 8.
            int actualPosition = (columnCount * position) + cnt;
            if (actualPosition < answers.length) {
                gridItem.clearAnimation(); // Can get stale animation when recycling views.
                gridItem.setVisibility(View.VISIBLE);
                SurveyAnswerDefinition answer = answers[actualPosition];
                gridItem.setText(answer.getLabel().getText(surveyId));
                // Lets the shared click listener map this cell back to its answer index.
                gridItem.setTag(actualPosition);
                // Default transparent top drawable
                gridItem.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent96, 0, 0);

                // Try loading an image
                ImageFileStore imageFileStore = new ImageFileStore();
                String imageId = answer.getImageId();
                // An image is used only when the answer has an image id and the file exists in the
                // store.
                if (imageId != null && imageFileStore.imageExists(imageId)) {
                    Drawable drawable = loadImageDrawable(context, imageFileStore, imageId);
                    // An image that cannot be decoded keeps the transparent default.
                    if (drawable != null) {
                        gridItem.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    }
                }

                gridItem.setChecked(selected[actualPosition]);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Use a background color instead
                    if (selected[actualPosition]) {
                        gridItem.setBackgroundColor(context.getResources().getColor(R.color.fact_panel));
                    } else {
                        gridItem.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }
                }

                // Now determine if we need to make this disabled
                PresentationParams params = answer.getPresentationParams();
                // Disabled answers are drawn at half opacity and made unclickable, and every
                // recycled cell is reset either way.
                if (!params.getDisabled(surveyInstance)) {
                    setItemAlpha(gridItem, 1.0f);
                    gridItem.setClickable(true);
                } else {
                    setItemAlpha(gridItem, 0.5f);
                    gridItem.setClickable(false);
                }

                Integer color = params.getFontColor(surveyInstance);
                if (color != null) {
                    gridItem.setTextColor(color);
                } else {
                    // Resetting to the default colour stops a recycled cell from keeping another
                    // answer's custom colour.
                    gridItem.setTextColor(context.getResources().getColor(R.color.copy_text));
                }


            } else {
                gridItem.clearAnimation();
                // -1 makes the click listener ignore this cell if it is tapped.
                gridItem.setTag(-1);
                // Hide unused cells in the last row
                gridItem.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * View.setAlpha does not exist before Honeycomb, so an AlphaAnimation with fillAfter holds the
     * alpha there instead. This is why getView clears animations on recycled cells.
     */
    public void setItemAlpha(View v, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
            alphaUp.setFillAfter(true);
            v.startAnimation(alphaUp);
        } else {
            v.setAlpha(alpha);
        }
    }

    protected static Drawable loadImageDrawable(Context context, ImageFileStore imageFileStore, String imageId) {
        String path = imageFileStore.getImagePath(imageId);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // Marking the bitmap as 320 dpi makes the drawable scale it to the screen's density. For
        // example, a 192-pixel image shows at 96dp.
        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
