package com.lanmelin.evolution_demo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanmelin.evolution.standin.Uib301StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// Starts the app with a UIB-301 stand-in attached, then taps the buttons named in the system
// property "taps" (labels, comma-separated), printing the console after each tap:
// mvn -q test -Dtest=StartMainActivity -Dtaps="Get Library Version,Get Device Info"
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    public void start() {
        new Uib301StandIn("Version 1.0.1", "UIB-301", "UIB301-000123").attach(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView console = activity.findViewById(R.id.consoleText);
        String taps = System.getProperty("taps");
        if (taps == null) {
            for (Button button : buttons(activity)) {
                System.out.println(button.getText());
            }
            return;
        }
        for (String tap : taps.split(",")) {
            String label = tap.trim();
            Button button = button(activity, label);
            if (button == null) {
                System.out.println("No button labelled \"" + label + "\" is on the screen.");
                continue;
            }
            button.performClick();
            System.out.println("> " + button.getText());
            System.out.println(console.getText());
        }
    }

    // The button with this label, without regard to case; null when none is on the screen
    static Button button(Activity activity, String label) {
        for (Button button : buttons(activity)) {
            if (button.getText().toString().equalsIgnoreCase(label)) {
                return button;
            }
        }
        return null;
    }

    private static List<Button> buttons(Activity activity) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button) {
                buttons.add((Button) child);
            }
        }
        return buttons;
    }
}
