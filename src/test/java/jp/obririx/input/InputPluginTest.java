/*
 * Drives the input dialog that Plugin.Create opens. The dialog's row holds an EditText at index 0
 * and an OK button at index 1. The first submit, back or Done sends exactly one message to the
 * game object named by Create's first argument. Messages are read from UnityPlayer.messages,
 * cleared in setUp so each test sees only its own.
 */
package jp.obririx.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.stream.Collectors;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Plugin.Create shows the input dialog; its result reaches the game object once. */
@RunWith(AppTestRunner.class)
public class InputPluginTest {
	private final Plugin plugin = new Plugin();

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
	}

	private ViewGroup create(boolean password) {
		// With password true the field becomes a number password, as the first test asserts.
		plugin.Create("name", "Taro", 4, false, false, password, "your name");
		assertTrue(ShadowDialog.getLatestDialog() instanceof InputDialog);
		// The first child of the dialog's content view is the row of edit text and button.
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String messages() {
		// One line per message: game object, method and text joined by spaces.
		return UnityPlayer.messages.stream().map(m -> String.join(" ", m) + "\n").collect(Collectors.joining());
	}

	@Test
	public void submitSendsTheTypedTextOnce() {
		ViewGroup row = create(true);
		EditText edit = (EditText) row.getChildAt(0);
		assertEquals("Taro", edit.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		edit.setText("  hello ");
		// Only the first click submits; the second click and the later Done send nothing more.
		row.getChildAt(1).performClick();
		row.getChildAt(1).performClick();
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("OK", ((Button) row.getChildAt(1)).getText().toString());
		// The typed "  hello " arrives trimmed as hello.
		assertEquals("name OnSubmitCall hello\n", messages());
		// Destroy dismisses the dialog still held by the plug-in.
		plugin.Destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backAndDoneEachEndTheirDialog() {
		ViewGroup row = create(false);
		((EditText) row.getChildAt(0)).setText("abc");
		// Back cancels with the typed abc; a second dialog then submits its initial Taro on Done.
		ShadowDialog.getLatestDialog().onBackPressed();
		((EditText) create(false).getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("name OnCancelledCall abc\nname OnSubmitCall Taro\n", messages());
	}
}
