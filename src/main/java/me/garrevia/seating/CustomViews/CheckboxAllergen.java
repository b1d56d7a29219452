/*
 * A button that acts as a two-state toggle and carries an Allergen. A click flips the state, swaps
 * the text colour and background, and reports the new state to the CheckChange listener.
 * setChecked applies a state and its look without notifying anyone.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import me.garrevia.seating.ObjectsParse.Allergen;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

public class CheckboxAllergen extends Button implements View.OnClickListener
{
	/**
	 * Receives the new state after each click toggle.
	 */
	public interface CheckChange
	{
		public void onCheckChange(Boolean checked);
	}

	CheckChange check_listener;
	/**
	 * The constructors do not apply either look, so a new button keeps its layout-defined
	 * appearance until setChecked or a click sets one.
	 */
	Boolean checked = false;
	Allergen allergen;

	public CheckboxAllergen(Context context)
	{
		super(context);
		setOnClickListener(this);
		setTypeface(Utils.getFont1Regular());
	}

	public CheckboxAllergen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(this);
		setTypeface(Utils.getFont1Regular());
	}

	public CheckboxAllergen(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnClickListener(this);
		setTypeface(Utils.getFont1Regular());
	}

	public  void setOnCheckChange(CheckChange checkChange)
	{
		check_listener = checkChange;
	}

	/**
	 * Sets the state and look without calling the listener, so restoring a saved state fires no
	 * callback.
	 */
	public void setChecked(Boolean checkedp)
	{
		checked = checkedp;
		if (checked)
		{
			setTextColor(getResources().getColor(R.color.primary_color_gradient));
			setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
		}
		else
		{
			setTextColor(getResources().getColor(R.color.gray));
			setBackgroundResource(R.drawable.button_bg_rounded_gray);
		}
	}

	public void setAllergen(Allergen allergen)
	{
		this.allergen = allergen;
	}

	public Boolean getChecked()
	{
		return checked;
	}

	public Allergen getAllergen()
	{
		return allergen;
	}


	@Override
	public void onClick(View v)
	{
		// With no listener set, clicks are ignored entirely: neither the state nor the look
		// changes.
		if (check_listener != null)
		{
			checked = !checked;

			if (checked)
			{
				setTextColor(getResources().getColor(R.color.primary_color_gradient));
				setBackgroundResource(R.drawable.button_bg_rounded_primary_color);
				check_listener.onCheckChange(checked);
			}
			else
			{
				setTextColor(getResources().getColor(R.color.gray));
				setBackgroundResource(R.drawable.button_bg_rounded_gray);
				check_listener.onCheckChange(checked);
			}
		}
	}


}
