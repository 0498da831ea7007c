package ru.ixsalia.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.ui.app_activate.AppActivityActivate;

@RunWith(RobolectricTestRunner.class)
public class AppActivityActivateTest {
    @Test
    public void pinEnablesButtonAtFourCharactersAndClearIconEmptiesIt() {
        AppActivityActivate activity = Robolectric.setupActivity(AppActivityActivate.class);
        EditText pin = activity.findViewById(R.id.pin_code_activate);
        Button button = activity.findViewById(R.id.button);
        pin.requestFocus();

        pin.setText("123");
        assertFalse(button.isEnabled());
        pin.setText("1234");
        assertTrue(button.isEnabled());
        assertNotNull(pin.getCompoundDrawables()[2]);

        long now = SystemClock.uptimeMillis();
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.getWidth() - 5, pin.getHeight() / 2f, 0));
        assertEquals("", pin.getText().toString());
        assertFalse(button.isEnabled());
    }
}
