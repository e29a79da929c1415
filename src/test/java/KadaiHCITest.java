/*
 * Drives the real KadaiHCI window headlessly with the same actions a user would take, and checks
 * the results by reading canvas pixels, labels and saved PNG files. The toolkit starts once.
 * Before each test, openWindow builds a fresh Stage through KadaiHCI.start and captures scene and
 * cv from it, and after each test every open window is hidden. Each test body runs through fx, so
 * assertions execute on the FX thread and their failures still reach JUnit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// 本物の KadaiHCI のウィンドウを Monocle（ヘッドレス）で開き，利用者と同じ操作で確かめる
class KadaiHCITest {
	/**
	 * Reassigned by openWindow before every test; cv is the first node matched by the type
	 * selector "Canvas".
	 */
	private Scene scene;
	private Canvas cv;

	/**
	 * Like Runnable, but may throw checked exceptions, so test bodies can call helpers and
	 * assertions directly.
	 */
	interface FxBody { void run() throws Exception; }

	// FX スレッドで実行し，失敗はそのままテストに返す
	static void fx(FxBody body) throws Throwable {
		// The FutureTask lets the test thread block until the body finishes; an AssertionError
		// thrown inside becomes the cause of an ExecutionException and is rethrown as-is, while a
		// body running past 20 seconds ends in a TimeoutException.
		FutureTask<Void> task = new FutureTask<>(() -> { body.run(); return null; });
		Platform.runLater(task);
		try {
			task.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw e.getCause();
		}
	}

	@BeforeAll
	static void startToolkit() {
		// Without this, hiding every window in closeWindows would shut the platform down before
		// the next test could open one.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {});
	}

	@BeforeEach
	void openWindow() throws Throwable {
		fx(() -> {
			Stage stage = new Stage();
			new KadaiHCI().start(stage);
			scene = stage.getScene();
			cv = (Canvas) scene.lookup("Canvas");
		});
	}

	@AfterEach
	void closeWindows() throws Throwable {
		// The list is copied because hiding a window removes it from Window.getWindows(); this
		// also closes image windows opened by the open test.
		fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
	}

	private void click(String id) {
		((ButtonBase) scene.lookup("#" + id)).fire();
	}

	// メニューバーの項目を選ぶ（ActionEvent は親の Menu に届く）
	private void menu(String id) {
		// Every item with a matching id in any menu of the menu bar fires; an unknown id does
		// nothing.
		for (var m : ((MenuBar) scene.lookup(".menu-bar")).getMenus()) {
			for (MenuItem item : m.getItems()) {
				if (id.equals(item.getId())) item.fire();
			}
		}
	}

	private void mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
		// The point is given in canvas-local coordinates and converted to scene coordinates, which
		// MouseEvent turns back into local ones for the canvas handler.
		Point2D p = cv.localToScene(x, y);
		// The argument after the four modifier flags marks the primary button as held down during
		// the event.
		Event.fireEvent(cv, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(),
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
	}

	private void drag(double x, double y) {
		mouse(MouseEvent.MOUSE_DRAGGED, x, y);
	}

	private Color pixel(int x, int y) {
		return cv.snapshot(null, null).getPixelReader().getColor(x, y);
	}

	/**
	 * Only exact Color.WHITE counts, so any grey edge pixel makes this false.
	 */
	private static boolean allWhite(Image im) {
		for (int y = 0; y < im.getHeight(); y++) {
			for (int x = 0; x < im.getWidth(); x++) {
				if (!im.getPixelReader().getColor(x, y).equals(Color.WHITE)) return false;
			}
		}
		return true;
	}

	private List<Label> labels() {
		List<Label> labels = new ArrayList<>();
		for (Node n : scene.getRoot().lookupAll(".label")) {
			if (n instanceof Label) labels.add((Label) n);
		}
		return labels;
	}

	@Test
	void startShowsPromptAndWhiteCanvas() throws Throwable {
		fx(() -> {
			// Any one of the three starting words is accepted.
			assertTrue(labels().stream().map(Label::getText).anyMatch(t -> t.startsWith("「りんご」の「ご」")
					|| t.startsWith("「ねずみ」の「み」") || t.startsWith("「つみき」の「き」")));
			assertEquals(500, cv.getWidth());
			assertEquals(500, cv.getHeight());
			assertTrue(allWhite(cv.snapshot(null, null)));
		});
	}

	@Test
	void dragDrawsAndPressDoesNot() throws Throwable {
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 300, 300);
			assertTrue(allWhite(cv.snapshot(null, null)));
			drag(100, 100);
			// The default pen must reach 5 px right of and below the dragged point.
			assertEquals(Color.BLACK, pixel(105, 105));
		});
	}

	@Test
	void colourButtonsSetPenColour() throws Throwable {
		Map<String, Color> colours = Map.of("red", Color.RED, "orange", Color.ORANGE,
				"royalblue", Color.ROYALBLUE, "skyblue", Color.SKYBLUE, "yellow", Color.YELLOW,
				"green", Color.GREEN, "purple", Color.PURPLE, "black", Color.BLACK);
		fx(() -> {
			// Map.of gives no fixed order, but each stroke covers the same spot, so only the
			// latest colour matters.
			for (var c : colours.entrySet()) {
				click(c.getKey());
				drag(100, 100);
				assertEquals(c.getValue(), pixel(105, 105), c.getKey());
			}
			click("keshigomu");
			drag(100, 100);
			assertEquals(Color.WHITE, pixel(105, 105));
		});
	}

	@Test
	void sizeMenuSetsPenSize() throws Throwable {
		fx(() -> {
			menu("四角");
			// With the square shape and size s, the stroke spans 100 to 100+s; for 太い, (129,129)
			// must be black and (131,131) white.
			for (var s : Map.of("細い", 5, "普通", 10, "太い", 30).entrySet()) {
				// Clearing first keeps an earlier, larger stroke from colouring the checked
				// pixels.
				click("clear");
				menu(s.getKey());
				drag(100, 100);
				int size = s.getValue();
				assertEquals(Color.BLACK, pixel(100 + size - 1, 100 + size - 1), s.getKey());
				assertEquals(Color.WHITE, pixel(100 + size + 1, 100 + size + 1), s.getKey());
			}
		});
	}

	@Test
	void shapeMenuSetsPenShape() throws Throwable {
		fx(() -> {
			menu("太い");
			menu("四角");
			drag(100, 100);
			// At size 30 the square covers the corner pixel (101,101), which the round pen leaves
			// white while its middle (115,115) is black.
			assertEquals(Color.BLACK, pixel(101, 101));
			click("clear");
			menu("丸");
			drag(100, 100);
			assertEquals(Color.WHITE, pixel(101, 101));
			assertEquals(Color.BLACK, pixel(115, 115));
		});
	}

	@Test
	void clearWhitensCanvas() throws Throwable {
		fx(() -> {
			drag(100, 100);
			drag(400, 200);
			click("clear");
			assertTrue(allWhite(cv.snapshot(null, null)));
		});
	}

	// 保存とプレビュー（作業ディレクトリは pom.xml で target/drawings）
	@Test
	void saveWritesDrawingAndShowsItAsPrompt() throws Throwable {
		// Deleting the files first makes numbering start at 1, so the second file proves the
		// counter advanced.
		File first = new File("絵しりとり1.png"), second = new File("絵しりとり2.png");
		first.delete();
		second.delete();
		fx(() -> {
			drag(100, 100);
			click("save");
			// Saving must write the drawing, clear the canvas and show the image as the graphic of
			// the new prompt label.
			assertEquals(Color.BLACK, new Image(first.toURI().toString()).getPixelReader().getColor(105, 105));
			assertTrue(allWhite(cv.snapshot(null, null)));
			Label prompt = labels().stream().filter(l -> "1枚目のイラストです".equals(l.getText()))
					.findFirst().orElseThrow();
			Image shown = ((ImageView) prompt.getGraphic()).getImage();
			assertEquals(Color.BLACK, shown.getPixelReader().getColor(105, 105));
			click("save");
			assertTrue(second.exists());
		});
	}

	@Test
	void openShowsSavedDrawingInNewWindow() throws Throwable {
		fx(() -> {
			drag(100, 100);
			click("save");
			((TextField) scene.lookup(".text-field")).setText("1");
			// The number typed into the text field picks which file the 開く button opens in a new
			// window titled with its name.
			scene.getRoot().lookupAll(".button").stream()
					.filter(n -> "開く".equals(((ButtonBase) n).getText()))
					.findFirst().map(n -> (ButtonBase) n).orElseThrow().fire();
			Stage opened = (Stage) Window.getWindows().stream()
					.filter(w -> "絵しりとり1.png".equals(((Stage) w).getTitle())).findFirst().orElseThrow();
			assertTrue(opened.isShowing());
			Image im = ((ImageView) ((FlowPane) opened.getScene().getRoot()).getChildren().get(0)).getImage();
			assertEquals(500, im.getWidth());
			assertEquals(500, im.getHeight());
			assertEquals(Color.BLACK, im.getPixelReader().getColor(105, 105));
		});
	}
}
