package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TitleViewTest {

    /** Starts the manifest's launcher activity as Android does and returns it, laid out. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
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
