/*
 * Adds a tap-to-clear icon to an EditText. A text watcher shows the icon at the right end only
 * while there is text. A touch listener clears the text when a finger lifts over the right padding
 * area. Every constructor runs the same setup.
 */
package com.galnotec.lenovolbg.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galnotec.lenovolbg.R;

/**
 * EditText that shows a clear icon on the right while it has text.
 */
public class EventEditText extends EditText {
	private Drawable searchClearIcon;
	
	public EventEditText(Context context){
		super(context);
		setEventListener();
	}
	
	public EventEditText(Context context, AttributeSet attrs){
		super(context, attrs);
		setEventListener();
	}
	
	public EventEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setEventListener();
	}
	
	
	private void setEventListener(){
		
		searchClearIcon = getResources().getDrawable(R.drawable.edittext_clear_btn);
		
		int paddingIconLeft = (int) getResources().getDimension(R.dimen.edit_icon_padding_left);
		int paddingIconRight = (int) getResources().getDimension(R.dimen.edit_icon_padding_right);
		int paddingTextAndIcon = (int) getResources().getDimension(R.dimen.edit_padding_text_and_icon);
		setCompoundDrawablePadding(paddingTextAndIcon);
		
		
		addTextChangedListener(new TextWatcher () {

			@Override
			public void afterTextChanged(Editable s) {
				
				// TextUtils.isEmpty treats null and zero length alike, so clearing the text also
				// hides the icon.
				if (TextUtils.isEmpty(s)) {
					setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				} else {
					setCompoundDrawablesWithIntrinsicBounds(null, null, searchClearIcon, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		
		
		setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) { 
                
                if (event.getAction() == MotionEvent.ACTION_UP) { 
                    
                    int curX = (int)event.getX(); 
                    // 点击靠近右侧清除图标的区域时清空文本
                    if (curX >v.getWidth()-getTotalPaddingRight() && !TextUtils.isEmpty(getText())) { 
                    	setText(""); 
                    	// The lift is still passed to onTouchEvent, but with TYPE_NULL in place,
                    	// and the saved input type is restored afterwards. Returning true stops
                    	// the normal touch handling for this event.
                    	int cacheInputType = getInputType();
                    	setInputType(InputType.TYPE_NULL);
                    	onTouchEvent(event);
                    	setInputType(cacheInputType);
                        return true; 
                    }
                } 
                return false; 
            } 
        }); 
		
	}
	
}
