package com.pellera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellera.android.app.Sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not a test; Surefire runs it only when named): the app starts from its launcher with
 * the server stand-in and the phone's data in place (AppTest), follows the app to its first screen, takes the steps
 * given in -Dsteps (a comma list: "id" clicks that view, "id=text" types into it, "SomeActivity" waits up to 30 s for
 * that screen), then waits for -Dscreen if given, and saves the screen as target/screen.png with its visible texts in
 * target/screen.txt. -Duser=name:password first adds an account to the server stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartRunner extends AppTest {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) {
            server.addUser(user.split(":")[0], user.split(":")[1], user.split(":")[0] + "@example.com", true);
        }
        // no sync runs at launch, so the main screen's bind to the sync service connects nothing, as on a phone
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), Sync.SyncService.class));
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = follow(Robolectric.buildActivity(activityClass(launcher), launcher).setup().get(), null);
        for (String step : (System.getProperty("steps", "") + "," + System.getProperty("screen", "")).split(",")) {
            if (step.isEmpty() || Character.isUpperCase(step.charAt(0))) {
                screen = follow(screen, step.isEmpty() ? null : step);
                continue;
            }
            String[] s = step.split("=", 2);
            View view = screen.findViewById(app().getResources().getIdentifier(s[0], "id", app().getPackageName()));
            if (s.length > 1) {
                ((TextView) view).setText(s[1]);
            } else {
                view.performClick();
            }
            screen = follow(screen, null);
        }
        save(screen);
    }

    /** Runs the app, starting each screen it asks for, until it starts none for 2 s and shows the wanted screen. */
    private static Activity follow(Activity screen, String wanted) {
        long quiet = System.currentTimeMillis() + 2000, end = quiet + 30_000;
        while (System.currentTimeMillis() < quiet || System.currentTimeMillis() < end && (screen.isFinishing()
                || wanted != null && !wanted.equals(screen.getClass().getSimpleName()))) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
                quiet = System.currentTimeMillis() + 2000;
            } else if (next != null) {
                System.out.println("The app asked the system for: " + next);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen (and the dialog over it, if one shows) drawn as the phone would, and the texts a user sees. */
    private static void save(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        StringBuilder texts = new StringBuilder(screen.getClass().getName() + "\n");
        texts(decor, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View over = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((decor.getWidth() - over.getWidth()) / 2f, (decor.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
            texts.append("-- dialog --\n");
            texts(over, texts);
        }
        File dir = new File(System.getProperty("basedir", "."), "target");
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
                PrintWriter txt = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            txt.print(texts);
        }
        System.out.print("Saved target/screen.png and target/screen.txt:\n" + texts);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 ? text.getHint() : text.getTransformationMethod() == null
                    ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
