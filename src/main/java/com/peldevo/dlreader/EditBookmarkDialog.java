/*
 * Shows a bookmark's or highlight's note in an editable dialog and reports the edited note to the
 * hosting activity through EditBookmarkDialogListener. onCreateView restores six string fields
 * from the saved-state Bundle and adjusts the layout for the bookmark type. It then wires the
 * cancel and save buttons. onSaveInstanceState writes those fields back under the same keys. The
 * host activity must implement EditBookmarkDialogListener, because the save handler casts
 * getActivity() to it.
 */
package com.peldevo.dlreader;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolix.mondo.R;

public class EditBookmarkDialog extends DialogFragment {
    
    /**
     * These six strings travel unchanged between the saved Bundle and the listener callback. Only
     * the note text comes from the user.
     */
    private String  m_bookID;
    private String  m_bookmarkType;
    private String  m_highlightContent;
    private String  m_noteContent;
    private String  m_startLocation;
    private String  m_endLocation;
    
    private TextView m_TextViewHighlightContent;
    private EditText  m_EditTextNoteContent;
    
    /**
     * The save button delivers all fields back in one call, so the receiver can find the bookmark
     * by book id, type and start/end locations.
     */
    public interface EditBookmarkDialogListener
    {
    	void onFinishedEditBookmarkDialog(String bookID,
    									  String type,
    									  String highlight,
    									  String note,
    									  String startLocation,
    									  String endLocation);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// The keys read here must match the ones written in onSaveInstanceState. Any key missing
    	// from the Bundle leaves its field null.
    	if(null != savedInstanceState)
        {
     	   m_bookID = savedInstanceState.getString("book_id");
     	   m_bookmarkType = savedInstanceState.getString("bookmark_type");
     	   // The highlight content is stored under the key "title", not under a key of its own.
     	   m_highlightContent = savedInstanceState.getString("title");
     	   m_noteContent = savedInstanceState.getString("note");
     	   m_startLocation = savedInstanceState.getString("start_location");
 		   m_endLocation = savedInstanceState.getString("end_location");
        } 
    	
        View view = inflater.inflate(R.layout.fragment_editbookmark, container, false);
        
        m_TextViewHighlightContent = (TextView) view.findViewById(R.id.lbl_highlighted_text);
        m_EditTextNoteContent = (EditText) view.findViewById(R.id.txt_highlight_note_text);
        
        // A type other than "bookmark" or "highlight", or none as on a first showing, takes
        // neither branch and keeps the layout's own title and params.
        if("bookmark".equals(m_bookmarkType))
        {
        	getDialog().setTitle(getString(R.string.edit_bookmark));
        	m_TextViewHighlightContent.setVisibility(View.GONE);
        	
        	// The replacement params copy each margin, because the (width, height, weight)
        	// constructor starts with fresh margins. The note then gets weight 0.7 and the button
        	// container 0.3, which splits the parent LinearLayout's spare space roughly 70/30 once
        	// the highlight label is gone.
        	LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams)
        			m_EditTextNoteContent.getLayoutParams();
        	
        	LinearLayout.LayoutParams params =
    		new LinearLayout.LayoutParams(oldParams.width, oldParams.height, 0.7f);
        	params.leftMargin = oldParams.leftMargin;
        	params.rightMargin = oldParams.rightMargin;
        	params.topMargin = oldParams.topMargin;
        	params.bottomMargin = oldParams.bottomMargin;
        	
        	m_EditTextNoteContent.setLayoutParams(params);
        	
        	LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.button_container);
        	
        	LinearLayout.LayoutParams oldParams2 = (LinearLayout.LayoutParams)
    			buttonContainer.getLayoutParams();
        	
        	LinearLayout.LayoutParams params2 =
    		new LinearLayout.LayoutParams(oldParams2.width, oldParams2.height, 0.3f);
        	params2.leftMargin = oldParams2.leftMargin;
        	params2.rightMargin = oldParams2.rightMargin;
        	params2.topMargin = oldParams2.topMargin;
        	params2.bottomMargin = oldParams2.bottomMargin;
        	
        	buttonContainer.setLayoutParams(params2);
        }
        else if("highlight".equals(m_bookmarkType))
        {
        	getDialog().setTitle(getString(R.string.edit_highlight));
        	// Only highlights show the quoted text. The scrolling movement method lets a long
        	// passage scroll inside the fixed-size label.
        	m_TextViewHighlightContent.setText(this.m_highlightContent);
        	m_TextViewHighlightContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        
        m_EditTextNoteContent.setHint(getString(R.string.note));
        
        if (!TextUtils.isEmpty(m_noteContent))
        {
        	// The cursor is placed after the last character, so typing extends the existing note
        	// rather than overwriting its start.
        	m_EditTextNoteContent.setText(m_noteContent);
        	m_EditTextNoteContent.setSelection(m_EditTextNoteContent.getText().length());
        }
         
        m_EditTextNoteContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        m_EditTextNoteContent.requestFocus();
        // Together with requestFocus above, this opens the keyboard at once and shrinks the window
        // so the note field stays visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
        										 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        Button closeButton = (Button) view.findViewById(R.id.cancel_btn);
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				getDialog().dismiss();	
			}
		});
        
        Button saveButton = (Button) view.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				EditBookmarkDialogListener activity = (EditBookmarkDialogListener) getActivity();
				
				// The listener is called only if the note text changed or there was no original
				// note. For example, an original "abc" saved as "abc" just closes the dialog. With
				// a null original, even an empty note is reported.
				if (m_noteContent == null || !m_noteContent.equals(m_EditTextNoteContent.getText().toString()))
					activity.onFinishedEditBookmarkDialog(m_bookID,
														m_bookmarkType,
														m_highlightContent,
														m_EditTextNoteContent.getText().toString(),
														m_startLocation,
														m_endLocation);
				
				getDialog().dismiss();
			}
		});
        
        return view;
    }
    
    @Override
 	public void onSaveInstanceState(Bundle savedInstanceState) 
 	{
 		super.onSaveInstanceState(savedInstanceState);
 		// This stores m_noteContent, the note as first loaded, not the text currently in the
 		// EditText.
 		savedInstanceState.putString("book_id", this.m_bookID);
 		savedInstanceState.putString("bookmark_type", this.m_bookmarkType);
 		savedInstanceState.putString("title", this.m_highlightContent);
 		savedInstanceState.putString("note", this.m_noteContent);
 		savedInstanceState.putString("start_location", this.m_startLocation);
 		savedInstanceState.putString("end_location", this.m_endLocation);
 	} 
}
