package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TitleViewTest {

    /** Starts the manifest's launcher activity as Android does and returns it, laid out. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return layOut(Robolectric.buildActivity(launcher, intent).setup().get());
    }

    /** Lays out the screen's list tall enough for all its rows to be bound. */
    static Activity layOut(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);
        return activity;
    }

    /** The rows the screen shows, headers in capitals, tappable rows after a dash. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.title);
            rows.add((list.getChildAt(i).hasOnClickListeners() ? "- " : "") + row.getText());
        }
        return rows;
    }

    /** Taps row `position` of a laid-out list screen. */
    static void tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps a title-screen row as a new user: first allowing ads through the consent dialog. */
    static Intent tapAfterConsent(Activity titleView, int position) {
        tap(titleView, position);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Advertisements?", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(titleView, position);
        return shadowOf(titleView).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launcherShowsTitleRows() throws Exception {
        Activity activity = launch();
        List<String> rows = rows(activity);
        System.out.println(activity.getTitle());
        rows.forEach(System.out::println);

        List<String> expected = new ArrayList<>();
        int[] titles = {R.string.nasa, R.string.breaking_news, R.string.ames, R.string.goddard, R.string.image,
                R.string.satellite, R.string.iss, R.string.chandra, R.string.noaa, R.string.space_weather,
                R.string.nist, R.string.topics};
        for (int title : titles) {
            boolean header = title == R.string.nasa || title == R.string.noaa || title == R.string.nist;
            expected.add((header ? "" : "- ") + activity.getString(title));
        }
        assertEquals(TitleView.class, activity.getClass());
        assertEquals(expected, rows);
    }
}
