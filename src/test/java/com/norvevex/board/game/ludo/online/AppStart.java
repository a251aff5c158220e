/*
 * Launches the app once and prints its first screen as an indented tree, one line for each visible
 * view. start gets a running MainActivity from Host, then print walks the content view depth first
 * and adds two spaces of indent for each level. Each line shows the view's class and, where
 * present, its id name, its text and its background drawable's name.
 */
package com.norvevex.board.game.ludo.online;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric as its host: MainActivity is built as the launcher
 * builds it, and what its first screen shows is printed. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Host.start();
        System.out.println("MainActivity shows:");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children, so dialogs laid
        // out but hidden never appear in the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A background is named only when it was built from a drawable resource of this app's own
        // package; one made in code gives 0, and one from the framework fails the package check,
        // so neither adds anything.
        int art = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        String background = art > 0 && view.getResources().getResourcePackageName(art).equals(view.getContext().getPackageName())
                ? " on " + view.getResources().getResourceEntryName(art) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + background);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
