package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.FollowUpQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.ImageFileStore;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.PresentationParams;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Adapter to support the creation of lists where one or more answers can be selected. Each answer may show
 * a thumbnail and, when selected, a follow-up text field - see the getView() method for how this works.
 */
public class SurveyAnswerAdapter extends ArrayAdapter<SurveyAnswerDefinition> implements Filterable {
	
	private final LayoutInflater inflater;
	
	private final ArrayList<SurveyAnswerDefinition> allAnswers;
	
	//The visible answers can differ from the full list of answers, for example when a filter is applied
	private ArrayList<SurveyAnswerDefinition> visibleAnswers;
	
	private SurveyQuestionDefinition question;
	
	private HashSet<SurveyAnswerDefinition> selectedAnswers = new HashSet<SurveyAnswerDefinition>();
	
	//Stores any data entered within the 'other' option, where applicable. Indexed by the answer ID field
	private HashMap<String, String> answerTexts = new HashMap<String, String>();
	//Keep hold of the context as require for getting resources etc.
	private final Context context;
	
	private final String surveyInstanceId;
	
	private SurveyInstance surveyInstance;
	
	/**
	 * textViewResourceId is only handed to ArrayAdapter; rows come from the layout inflated in
	 * getView.
	 */
	public SurveyAnswerAdapter(Context context, SurveyInstance surveyInstance,int textViewResourceId, ArrayList<SurveyAnswerDefinition> objects, SurveyQuestionDefinition question, AnswerSelectedListener listener) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.surveyInstance = surveyInstance;
		this.surveyInstanceId = surveyInstance.getId();
		
		// Cloned because the filter clears and refills objects, the list ArrayAdapter itself
		// holds. Without the copy, the full answer list would be lost on the first filter.
		this.allAnswers = (ArrayList<SurveyAnswerDefinition>) objects.clone();
		// Starts as the same list object the superclass holds; publishResults later replaces it
		// with the filtered list.
		this.visibleAnswers = objects;
		this.question = question;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	/**
	 * Called to retrieve the original index based on the index the filter has given it
	 */
	public int getOriginalIndex(int index) {
		SurveyAnswerDefinition answer = visibleAnswers.get(index);
		return allAnswers.indexOf(answer);
	}
	/**
	 * Returns the set of definitions representing the currently selected answers
	 */
	public HashSet<SurveyAnswerDefinition> getSelectedAnswers() {
		return selectedAnswers;
	}
	
	/**
	 * Returns a map containing the text values of free text answers
	 */
	public HashMap<String, String> getAnswerTexts() {
		return answerTexts;
	}
	
	/**
	 * Stores the value of an 'other' text and associates it with a particular answer (indicated by ID)
	 * @param answerId
	 * @param answerText
	 */
	public void setAnswerText(String answerId, String answerText) {
		answerTexts.put(answerId, answerText);
	}
	
	/**
	 * Toggles the selection of the answer at the specified index 
	 * @param position
	 */
	public void toggleAnswer(int position, String answerStringValue) {
		SurveyAnswerDefinition answer = visibleAnswers.get(position);
		
		boolean checked = !selectedAnswers.contains(answer); 
		setAnswerChecked(answer, checked);
	}
	
	/**
	 * Marks the specified answer as checked or unchecked
	 * @param answer
	 * @param check
	 */
	public void setAnswerChecked(SurveyAnswerDefinition answer, boolean check) {
		if (check) {
			selectedAnswers.add(answer);
		
		} else {
			selectedAnswers.remove(answer);
		}
	
		//For single choice or an exclusive answer, deselect all other answers
		ArrayList<SurveyAnswerDefinition> toRemove = new ArrayList<SurveyAnswerDefinition>();
		
		// Checking an exclusive answer leaves it as the only selection.
		if (question.getQuestionType().equals(SurveyTypes.QuestionType.SINGLE) || (check && answer.isExclusive())) {
			for (SurveyAnswerDefinition previousAnswer : selectedAnswers) {
				if (!previousAnswer.equals(answer)) {
					toRemove.add(previousAnswer);
				}
			}
		//Otherwise, when selecting, deselect any exclusive answers
		} else if (check) {
			for (SurveyAnswerDefinition previousAnswer : selectedAnswers) {
				//Remove all exclusive and single choice answers
				if (!question.getQuestionType().equals(SurveyTypes.QuestionType.SINGLE) && (previousAnswer.equals(answer) || !previousAnswer.isExclusive())) {
					continue;
				} else {
					toRemove.add(previousAnswer);
				}
			}
		}
		
		for (SurveyAnswerDefinition answerToRemove : toRemove) {
			selectedAnswers.remove(answerToRemove);
		}
	}
	
	private AnswerSelectedListener listener;
	public interface AnswerSelectedListener {
		public abstract void onAnswerSelected(SurveyQuestionDefinition question, SurveyAnswerDefinition answerDef);
	}
	
	//This click listener responds to clicks on the answer, whose tag holds the index of the
	//clicked view, which is then used to calculate the answer index and thereby whether it
	//is to be selected or not
	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		
		// The tag is a position in visibleAnswers. toggleAnswer uses it directly, while the
		// listener gets the answer from allAnswers through the original index.
		@Override
		public void onClick(View v) {
			//Retrieve the answer
			Integer tag = (Integer)v.getTag();
			int originalIndex = getOriginalIndex(tag);

			toggleAnswer(tag, null);
			notifyDataSetChanged();
			//Notify listener
			listener.onAnswerSelected(question, allAnswers.get(originalIndex));
		}
	};
	
	
    @Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
    	final ViewHolder viewHolder;
    	
    	//Create or recycle the view
		if (convertView == null) {
		    
			convertView = inflater.inflate(R.layout.answers_list_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.checkedText = (CheckedTextView)convertView.findViewById(R.id.answerCheckedTextView);
			viewHolder.checkedText.setOnClickListener(checkClickListener);
			
			viewHolder.editText = (EditText)convertView.findViewById(R.id.edittext);
			viewHolder.editText.setMinLines(1);
			viewHolder.editText.setSingleLine(false);
			// The watcher is attached once per inflated row and survives recycling; it reads the
			// row's current position from the edit text's tag.
			viewHolder.editText.addTextChangedListener(viewHolder.textWatcher);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		SurveyAnswerDefinition answerDef = visibleAnswers.get(position);
		// Every property below is set on every call because convertView may be a recycled row that
		// still carries another answer's text, drawable, check state, color or filters.
		viewHolder.checkedText.setText(answerDef.getLabel().getText(surveyInstanceId)); //setText for Checkbox only
		
		ImageFileStore imageFileStore = new ImageFileStore();
		String imageId = answerDef.getImageId();
		
		if (imageId != null && imageFileStore.imageExists(imageId)) {
		    
			Drawable drawable = loadThumbnail(context, imageFileStore, imageId);
		    
			// If the image file exists but cannot be decoded, the transparent filler keeps this
			// row's text aligned with rows that have images.
			if (drawable != null) //setCompoundDrawables for Checkbox only
				viewHolder.checkedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		    
			else
				viewHolder.checkedText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent96, 0, 0, 0);
		
		} else if (imageId != null) { //use transparent filler image, for correct text alignment
			viewHolder.checkedText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent96, 0, 0, 0);
			
		} else //remove padding used for image area
			viewHolder.checkedText.setCompoundDrawablesWithIntrinsicBounds(0 , 0, 0, 0);
		
		viewHolder.checkedText.setChecked(selectedAnswers.contains(answerDef));
		// Read by checkClickListener to find which visible answer was tapped.
		viewHolder.checkedText.setTag(position);
		
		bindFollowUpInput(viewHolder, answerDef, position);

		// Retrieve some graphical settings for the answer:
		PresentationParams params = answerDef.getPresentationParams();
		boolean disabled = params.getDisabled(surveyInstance);
		viewHolder.setAnswerEnabled(!disabled);

		Integer color = params.getFontColor(surveyInstance);
		if (color != null) {
			viewHolder.checkedText.setTextColor(color);
		}
		else {
			// Resets the color explicitly so a recycled row does not keep another answer's font
			// color.
			viewHolder.checkedText.setTextColor(context.getResources().getColor(R.color.copy_text));
		}
		
		return convertView;
	}

  /**
   * True only for a selected answer whose follow-up is a TEXT question shown as TEXT; otherwise
   * the edit text is hidden.
   */
  private boolean hasFollowUpText(SurveyAnswerDefinition answerDef) {
    // Only display when selected:
    FollowUpQuestionDefinition followUp = answerDef.getFollowUpQuestion();
    
    if (followUp != null) {
      SurveyTypes.QuestionType questionType = followUp.getQuestionType();
      SurveyTypes.PresentationType presentationType = followUp.getPresentationType();
      
      return questionType != null &&
             questionType == SurveyTypes.QuestionType.TEXT &&
             presentationType != null &&
             presentationType == SurveyTypes.PresentationType.TEXT &&
             selectedAnswers.contains(answerDef);
    }
    
    return false;
  }
	
	//This holding class ensures that the view is not recreated every view in the list is rebound
	public class ViewHolder {
		
		public CheckedTextView checkedText;
		
		public EditText editText;
		
		public void setAnswerEnabled(boolean enabled) {
			checkedText.setClickable(enabled);
			// The row is always made non-focusable, whether enabled or not.
			checkedText.setFocusable(false);
			editText.setEnabled(enabled);
			// Disabled answers are drawn at half opacity.
			setViewAlpha(checkedText, enabled ? 1.0f : 0.5f);
		}
		
		/**
		 * Captures changes to the edittext which contains the 'other' data record. The tag of the
		 * view is inspected to determine the appropriate index in the answers array from where the
		 * entered text should be associated with.
		 */
		public TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Position in visibleAnswers, set in bindFollowUpInput before setText, so the text
				// is stored under the right answer ID.
				int position = (Integer)editText.getTag();
				String answerText = editText.getText().toString();
				
				//Associate the value with the appropriate answer (for when they come to generate the results)
				SurveyAnswerDefinition answerDef = visibleAnswers.get(position);
				answerTexts.put(answerDef.getAnswerId(), answerText);
			}
		};
	};
	
  private void bindFollowUpInput(ViewHolder viewHolder, SurveyAnswerDefinition answerDef, int position) {
    
    if (hasFollowUpText(answerDef)) {
      final EditText editText = viewHolder.editText;
      
      //Associate the text edit with this view (to allow us to get the value back later)
      editText.setTag(position);
      editText.setGravity(Gravity.TOP);
      editText.setVisibility(View.VISIBLE);
      editText.setEnabled(true);
      
      // This also triggers afterTextChanged, so binding stores the shown text (empty when none was
      // entered) under this answer's ID.
      editText.setText(answerTexts.get(answerDef.getAnswerId()));
      
      
      // Params for how the field should be displayed (e.g. restricted length or multi-line)
      PresentationParams params = answerDef.getFollowUpQuestion().getPresentationParams();
      int maxLength = params != null ? params.getMaxFieldLength(surveyInstance) : PresentationParams.NO_MAX_LENGTH;
      boolean multiline = params != null ? params.multiline(surveyInstance) : false;
      LocalisedString hint = params != null ? params.getOpenTextInstruction(surveyInstance) : null;
      
      if (maxLength != PresentationParams.NO_MAX_LENGTH) {
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
      }
      else {
        // The empty array removes a length filter left over from a recycled row.
        editText.setFilters(new InputFilter[] { } );
      }
      
      if (hint != null) {
        editText.setHint(hint.getText(surveyInstanceId));
      }
      else {
        // Clears a hint left over from a recycled row.
        editText.setHint("");
      }
      
      if (multiline) {
        editText.setMinLines(3);
        editText.setSingleLine(false);
      }
      else {
        editText.setMinLines(1);
        editText.setSingleLine(true);
      }
    }
    else {
      viewHolder.editText.setVisibility(View.GONE);
    }
  }
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	Filter filter = new Filter() {

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// FilterResults.values is always the list built in performFiltering.
			visibleAnswers = (ArrayList<SurveyAnswerDefinition>)results.values;
			clear();
			for (SurveyAnswerDefinition answer : visibleAnswers) {
				add(answer);
			}
			notifyDataSetChanged();
		}
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();
			
			ArrayList<SurveyAnswerDefinition> filteredAnswers = new ArrayList<SurveyAnswerDefinition>();
			String filter = constraint.toString().toLowerCase();
			for (int i=0; i<allAnswers.size(); i++) {
				String data = allAnswers.get(i).getLabel().getText(surveyInstanceId);
				if (data.toLowerCase().contains(filter.toString())) {
					filteredAnswers.add(allAnswers.get(i));
				}
			}
			
			results.count = filteredAnswers.size();
			results.values = filteredAnswers;
			
			return results;
		}
		
	};

	public void setViewAlpha(View v, float alpha) {
	     // View.setAlpha only exists from API 11. Earlier versions use a zero-length alpha
	     // animation, and fill-after keeps its alpha applied.
	     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

	          AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	          animation.setFillAfter(true);
	          v.startAnimation(animation);
	     } else {
	          v.setAlpha(alpha);
	     }
	}
	
    // Load thumbnail from file system 
    @SuppressWarnings("deprecation")
	protected static Drawable loadThumbnail (Context context, ImageFileStore imageFileStore, String thumbnailId) {
    	String path = imageFileStore.getImagePath(thumbnailId);
    	 
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	// This first pass reads only the size into outWidth and outHeight; no pixels are loaded.
    	BitmapFactory.decodeFile(path, options);
    	
    	// Pre-scale thumbnail loading, in case original image is much larger
    	int desiredThumbnailSize = 48;
    	options.inSampleSize = calculateInSampleSize(options, desiredThumbnailSize, desiredThumbnailSize);
        options.inJustDecodeBounds = false;
    	 
    	Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        
        // Marks the pixels as 320 dpi, so a 48px bitmap is drawn at 48px on a 320 dpi screen and
        // at 24px on a 160 dpi screen.
        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }
    
    // Uses the larger of the height and width ratios as the sample size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	final int height = options.outHeight;
        final int width = options.outWidth;
    	int inSampleSize = 1;
    	
    	inSampleSize = Math.round((float)height / (float)reqHeight);
        final int widthSampleSize = Math.round((float)width / (float)reqWidth);
        inSampleSize = Math.max(inSampleSize, widthSampleSize);
         
        return inSampleSize;
    }
}
