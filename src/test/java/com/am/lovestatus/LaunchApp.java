/*
 * The test method waits for whatever the splash starts, opens it, and prints its class.
 * printButtons then walks the view tree depth first and prints the text of each button.
 */
package com.am.lovestatus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

/**
 * Starts the app as its launcher icon does, with the stub server up, and prints the screen the
 * splash hands over to. Left out of the test run by its name: mvn -q -B test -Dtest=LaunchApp
 */
public class LaunchApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity screen = openNext(launch());
        System.out.println("Screen: " + screen.getClass().getName());
        printButtons(screen.getWindow().getDecorView());
    }

    private static void printButtons(View view) {
        // isShown is true only if the view and all its ancestors are visible, so hidden buttons
        // are not printed.
        if (view instanceof Button && view.isShown())
            System.out.println("Button: " + ((Button) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printButtons(((ViewGroup) view).getChildAt(i));
    }
}
