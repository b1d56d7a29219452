package me.garrevia.seating.FragmentsActivityPublishEvent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.garrevia.seating.Activities.PublishEvent;
import me.garrevia.seating.FragmentsHelper;
import me.garrevia.seating.ObjectsParse.Event;
import me.garrevia.seating.R;
import me.garrevia.seating.Utils;

/**
 * Second step of publishing an event: when it ends, until when guests can book and cancel for
 * free, how many guests it takes and the price per person. The values are held in fields and the
 * views only show them, because PublishEvent may copy them onto the event (saving a draft from the
 * first step) before this step has ever been shown.
 */
public class SecondStep extends Fragment {

    View v;
    TextView end_time;
    TextView reservation_end_time;
    TextView cancel_end_time;
    EditText min_persons;
    EditText max_persons;
    EditText price;

    Event event_pass;
    private Calendar endTimeSelected;
    private Calendar reservationEndTimeSelected;
    private Calendar cancelEndTimeSelected;
    private Integer minPersonsSelected;
    private Integer maxPersonsSelected;
    private Double priceSelected;

    /**
     * The event's values are loaded when it is first handed over, so a draft or a copy reopens
     * with them. On later calls only the end time is taken again, since the first step moves it
     * along with the start.
     */
    public void setEventPass(Event event_pass) {
        if (this.event_pass != event_pass) {
            reservationEndTimeSelected = toCalendar(event_pass.getReservationEndTime());
            cancelEndTimeSelected = toCalendar(event_pass.getCancelEndTime());
            minPersonsSelected = event_pass.getMinPersons() == null ? null : event_pass.getMinPersons().intValue();
            maxPersonsSelected = event_pass.getMaxPersons() == null ? null : event_pass.getMaxPersons().intValue();
            priceSelected = event_pass.getPrice() == null ? null : event_pass.getPrice().doubleValue();
        }
        if (event_pass.getEndTime() != null) {
            endTimeSelected = toCalendar(event_pass.getEndTime());
        }
        this.event_pass = event_pass;
    }

    private static Calendar toCalendar(Date date) {
        if (date == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Unlike the third step, whose missing data PublishEvent reports, this shows the missing_data
     * toast itself.
     */
    public boolean isAllDataAvailable() {
        if (endTimeSelected == null || reservationEndTimeSelected == null || cancelEndTimeSelected == null
                || minPersonsSelected == null || maxPersonsSelected == null || priceSelected == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.missing_data), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks the times against the start: the event ends after it starts, bookings close in the
     * future but not after the start, free cancellation ends by the start. Then at least one guest
     * and no more than the maximum. The first failing check shows its toast. Call it only once
     * isAllDataAvailable passed.
     */
    public boolean controlData(Calendar start) {
        int error = 0;
        if (!endTimeSelected.after(start)) {
            error = R.string.publish_end_before_start;
        } else if (reservationEndTimeSelected.after(start) || reservationEndTimeSelected.before(Calendar.getInstance())) {
            error = R.string.publish_reservation_end_error;
        } else if (cancelEndTimeSelected.after(start)) {
            error = R.string.publish_cancel_end_error;
        } else if (minPersonsSelected < 1 || minPersonsSelected > maxPersonsSelected) {
            error = R.string.publish_persons_error;
        }
        if (error != 0) {
            Toast.makeText(getActivity(), getResources().getString(error), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Copies every value that is set and leaves the others on the event as they are, so a draft
     * keeps whatever was filled in.
     */
    public void setAllDataToEvent(Event event) {
        if (endTimeSelected != null)
            event.setEndTime(endTimeSelected.getTime());
        if (reservationEndTimeSelected != null)
            event.setReservationEndTime(reservationEndTimeSelected.getTime());
        if (cancelEndTimeSelected != null)
            event.setCancelEndTime(cancelEndTimeSelected.getTime());
        if (minPersonsSelected != null)
            event.setMinPersons(minPersonsSelected);
        if (maxPersonsSelected != null)
            event.setMaxPersons(maxPersonsSelected);
        if (priceSelected != null)
            event.setPrice(priceSelected);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.publish_event_second_step_fragment, container, false);
        Utils.setAllFontForLayout(Utils.getFont1Regular(), (ViewGroup) v);
        end_time = (TextView) v.findViewById(R.id.publish_event_second_step_end_time);
        reservation_end_time = (TextView) v.findViewById(R.id.publish_event_second_step_reservation_end_time);
        cancel_end_time = (TextView) v.findViewById(R.id.publish_event_second_step_cancel_end_time);
        min_persons = (EditText) v.findViewById(R.id.publish_event_second_step_min_persons);
        max_persons = (EditText) v.findViewById(R.id.publish_event_second_step_max_persons);
        price = (EditText) v.findViewById(R.id.publish_event_second_step_price);

        showTime(end_time, endTimeSelected);
        showTime(reservation_end_time, reservationEndTimeSelected);
        showTime(cancel_end_time, cancelEndTimeSelected);
        if (minPersonsSelected != null)
            min_persons.setText(String.valueOf(minPersonsSelected));
        if (maxPersonsSelected != null)
            max_persons.setText(String.valueOf(maxPersonsSelected));
        if (priceSelected != null)
            price.setText(String.format(Locale.US, "%.2f", priceSelected));

        // Each time row opens the date picker; its choice is stored in the field and shown when
        // this view is created again, as the picker is closed.
        end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(endTimeSelected, new FirstStep.TimePickerFragment.ListenerDate() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        endTimeSelected = calendar;
                        // Put on the event at once, so that the first step can move it by as
                        // much as it moves the start.
                        if (event_pass != null)
                            event_pass.setEndTime(calendar.getTime());
                    }
                });
            }
        });
        reservation_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(reservationEndTimeSelected, new FirstStep.TimePickerFragment.ListenerDate() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        reservationEndTimeSelected = calendar;
                    }
                });
            }
        });
        cancel_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(cancelEndTimeSelected, new FirstStep.TimePickerFragment.ListenerDate() {
                    @Override
                    public void onDateSelected(Calendar calendar) {
                        cancelEndTimeSelected = calendar;
                    }
                });
            }
        });

        // An empty or unreadable number counts as not set.
        min_persons.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumber(Double number) {
                minPersonsSelected = number == null ? null : number.intValue();
            }
        });
        max_persons.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumber(Double number) {
                maxPersonsSelected = number == null ? null : number.intValue();
            }
        });
        price.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumber(Double number) {
                priceSelected = number;
            }
        });
        return v;
    }

    private void showTime(TextView text, Calendar calendar) {
        if (calendar != null)
            text.setText(new SimpleDateFormat("EEEE dd MMMM yyyy, HH:mm", Locale.getDefault()).format(calendar.getTime()));
    }

    /**
     * Shows the date picker over the steps, starting from the current value or else from the
     * event's start.
     */
    private void pickTime(Calendar current, final FirstStep.TimePickerFragment.ListenerDate listener) {
        Calendar initial = current;
        if (initial == null)
            initial = toCalendar(event_pass != null && event_pass.getStartTime() != null ? event_pass.getStartTime() : new Date());
        ((PublishEvent) getActivity()).hideTopButtons();
        FirstStep.TimePickerFragment frag_picker = new FirstStep.TimePickerFragment();
        frag_picker.setDate(initial);
        frag_picker.setListenerDate(new FirstStep.TimePickerFragment.ListenerDate() {
            @Override
            public void onDateSelected(Calendar calendar) {
                listener.onDateSelected(calendar);
                FragmentsHelper.onPressBack(getActivity(), FragmentsHelper.PublishEventContainer);
            }
        });
        FragmentsHelper.addToListAndDisplayWithCustomAnimation(frag_picker, getActivity(), FragmentsHelper.PublishEventContainer, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the text as a number, accepting a comma as the decimal separator.
     */
    private abstract static class NumberWatcher implements TextWatcher {
        abstract void onNumber(Double number);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                onNumber(Double.parseDouble(s.toString().replace(",", ".")));
            } catch (NumberFormatException e) {
                onNumber(null);
            }
        }
    }
}
