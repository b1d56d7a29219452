/*
 * An image view that toggles between two drawables, one for checked and one for unchecked, and
 * reports state changes to a CheckChange listener. Both clicks and setChecked notify the listener.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.garrevia.seating.R;

public class CheckboxCustom extends ImageView implements View.OnClickListener
{
	public interface CheckChange
	{
		public void onCheckChange(Boolean checked);
	}

	CheckChange check_listener;
	/**
	 * Default drawables, used until setCheckedDrawable or setUncheckedDrawable replaces them.
	 */
	int resChecked = R.drawable.checkbox_item_category_on;
	int resUnchecked = R.drawable.checkbox_item_category_off;
	Boolean checked = false;

	public CheckboxCustom(Context context)
	{
		super(context);
		setOnClickListener(this);
	}

	public CheckboxCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(this);
	}

	public CheckboxCustom(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
	}

	/**
	 * Changing a drawable does not redraw the current image. It takes effect on the next
	 * setChecked or click.
	 */
	public  void setUncheckedDrawable(int resUnChecked)
	{
		resUnchecked = resUnChecked;
	}
	public  void setCheckedDrawable(int resChecked)
	{
		this.resChecked = resChecked;
	}

	public  void setOnCheckChange(CheckChange checkChange)
	{
		check_listener = checkChange;
	}

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * The listener is called before the state is stored, and even when the value is unchanged. For
	 * example, setChecked(true) on a box that is already checked still fires onCheckChange(true).
	 */
	public void setChecked(Boolean checkedp)
	{
		if (check_listener != null) check_listener.onCheckChange(checkedp);
		checked = checkedp;
		if (checked) this.setImageResource(resChecked);
		else this.setImageResource(resUnchecked);
	}

	@Override
	public void onClick(View v)
	{
		// Without a listener, clicks leave the state and image unchanged.
		if (check_listener != null)
		{
			checked = !checked;
			if (checked)
			{
				check_listener.onCheckChange(checked);
				this.setImageResource(resChecked);
			}
			else
			{
				check_listener.onCheckChange(checked);
				this.setImageResource(resUnchecked);
			}
		}

	}


}
