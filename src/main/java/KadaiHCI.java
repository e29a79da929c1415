/*
 * Runs a picture-shiritori drawing window. start builds the menu bar, the colour radio buttons, a
 * 500×500 canvas and the buttons, and attaches one handler object to each group of controls. The
 * handlers either change shared pen fields (clr, size, maru and the position mx/my) or call
 * drawCanvas, clearCanvas and saveCanvas, which paint through the canvas's graphics context.
 * Dragging stamps one shape per event. "Next" writes the canvas to a numbered PNG, clears it and
 * shows the saved picture on the left as the prompt for the next drawing. The open field loads one
 * of those numbered files into its own window.
 */
import java.io.File;
import java.util.Random;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class KadaiHCI extends Application{
	// 描くための　Canvas
	private Canvas cv;
	// デフォルトの描画色
	private Color clr = Color.BLACK;
	// 描画コンテキスト
	private GraphicsContext gc;
	// 色分けのボタンのテキストとそのイメージファイル
	private String[] ids = {"red","orange","royalblue",
			"skyblue","yellow","green","purple","black","keshigomu"};
	/**
	 * Parallel to ids: index i gives the icon for the button whose id is ids[i]. Both arrays must
	 * keep the same length and order, because start sizes the button array from ids.length and
	 * reads colorimg by the same index.
	 */
	private String[] colorimg = {"red.png","orange.png",
			"blue.png", "skyblue.png", "yellow.png",
			"green.png", "purple.png", "black.png", "keshigomu.png"};
	// デザインの画像とそのラベル
	private Image img;
	/**
	 * Shown inside ivslb as its graphic. It holds the random starting picture at first and the
	 * last saved drawing after each save.
	 */
	private ImageView ivs = new ImageView();
	private Label ivslb = new Label();
	// 現在の座標
	private double mx;
	/**
	 * Position of the latest drag event. drawCanvas uses it as the top-left corner of the stamped
	 * shape, so each dab sits below and to the right of the pointer.
	 */
	private double my;
	// 保存ファイル名の番号
	private int n =1;
	// デフォルトの大きさ（普通）
	// 「丸」，「四角」
	private double size = 10;
	/**
	 * These defaults match the radio items that start preselects ("普通" = 10 and "丸"), so the menu
	 * and the pen agree before the user makes any choice.
	 */
	private boolean maru = true;
	/**
	 * MyEventHandler5 reads this field as the number of a saved file.
	 */
	private TextField tf = new TextField();

	public void start(Stage stage) throws Exception {

		//メニューバー
		MenuBar menubar = new MenuBar();
		menubar.setBackground(new Background(new BackgroundFill(Color.ORANGE, null, null)));
		Menu sizeMenu = new Menu("ペンのサイズ");
		Menu shapeMenu = new Menu("ペン先の形");

		//メニュー項目
		RadioMenuItem[] nitem = new RadioMenuItem[5];
		nitem[0] = new RadioMenuItem("細い");
		nitem[1] = new RadioMenuItem("普通");
		nitem[2] = new RadioMenuItem("太い");
		nitem[3] = new RadioMenuItem("●：丸");
		nitem[4] = new RadioMenuItem("■：四角");

		//メニューID
		nitem[0].setId("細い");
		nitem[1].setId("普通");
		nitem[2].setId("太い");
		nitem[3].setId("丸");
		nitem[4].setId("四角");

		//各メニューの中でひとつだけ選択できるようにする
		ToggleGroup grp = new ToggleGroup();
		// Only the first three items (the sizes) share grp. Items 3 and 4 get their own group
		// below, so one size and one shape can be selected at the same time.
		for(int i=0;i<3;i++) {
			nitem[i].setToggleGroup(grp);
		}
		nitem[1].setSelected(true);

		ToggleGroup grp2 = new ToggleGroup();
		nitem[3].setToggleGroup(grp2);
		nitem[4].setToggleGroup(grp2);
		nitem[3].setSelected(true);

		//階層構造
		ObservableList<Menu> menus = menubar.getMenus();
		menus.add(sizeMenu);
		menus.add(shapeMenu);

		ObservableList<MenuItem> sizeItems = sizeMenu.getItems();
		sizeItems.add(nitem[0]);
		sizeItems.add(nitem[1]);
		sizeItems.add(nitem[2]);

		ObservableList<MenuItem> shapeItems =shapeMenu.getItems();
		shapeItems.add(nitem[3]);
		shapeItems.add(nitem[4]);

		//イベントハンドラ（メニューを選択したとき）
		MyEventHandler1 meh = new MyEventHandler1();
		// The handler is registered on each Menu rather than on the items. The items' ActionEvents
		// bubble up to their Menu, and the handler takes the id from the event target.
		sizeMenu.addEventHandler(ActionEvent.ANY, meh);
		shapeMenu.addEventHandler(ActionEvent.ANY, meh);

		String[] dfimg = {"apple.png","nezumi.png","tsumiki.png"};
		Random rn = new Random();
		// o is 0, 1 or 2. It picks both the image in dfimg and the matching prompt text below, so
		// the two must stay in the same order.
		int o = rn.nextInt(3);
		img = new Image(dfimg[o]);
		ivs.setImage(img);
		// ImageView に幅と高さを設定しておく
		ivs.setFitWidth(300.0);
		ivs.setFitHeight(300.0);

		Font font = new Font("Meiryo UI",13.0);
		if(o ==0) {
			ivslb.setText("「りんご」の「ご」から始まるイラストを \n" + " 右のキャンバスに描いてください");
		}else if(o==1) {
			ivslb.setText("「ねずみ」の「み」から始まるイラストを \n" + " 右のキャンバスに描いてください");
		}else {
			ivslb.setText("「つみき」の「き」から始まるイラストを \n" + " 右のキャンバスに描いてください");
		}
		ivslb.setFont(font);
		ivslb.setGraphic(ivs);
		ivslb.setContentDisplay(ContentDisplay.BOTTOM);

		ImageView imgv = new ImageView("yajirushi.png");

		cv = new Canvas(500,500);
		GraphicsContext g = cv.getGraphicsContext2D();
		// まず白い四角を描いておく
		g.setFill(Color.WHITE);
		// Painting white first makes the saved PNG white wherever nothing was drawn. It also
		// matches the white eraser pen.
		g.fillRect(0, 0, 500, 500);

		// カンバスに対してイベントハンドラを登録する
		MyEventHandler2 eh2 = new MyEventHandler2();
		// Registered for every mouse event type; MyEventHandler2 keeps only drags.
		cv.addEventHandler(MouseEvent.ANY, eh2);

		// ペン色をボタンで選択
		RadioButton[] clrs = new RadioButton[ids.length];
		ToggleGroup tgr = new ToggleGroup();

		for (int i=0; i<clrs.length; i++) {
			clrs[i] = new RadioButton();
			clrs[i].setGraphic(new ImageView(colorimg[i]));
			// MyEventHandler3 tells the buttons apart by comparing this id against ids.
			clrs[i].setId(ids[i]);
			clrs[i].setToggleGroup(tgr);
		}
		//黒（default）
		clrs[7].setSelected(true);
		// イベントハンドラを登録する
		MyEventHandler3 eh3 = new MyEventHandler3();

		for (int i=0; i<clrs.length; i++) {
			clrs[i].addEventHandler(ActionEvent.ANY, eh3);
		}

		Button clback = new Button("クリア");
		Button next =   new Button("次へ→");
		// "clear" and "save" are the strings that MyEventHandler4 switches on.
		clback.setId("clear");
		next.setId("save");
		// イベントハンドラ（クリア＆次へ）
		MyEventHandler4 eh4 = new MyEventHandler4();
		clback.addEventHandler(ActionEvent.ANY, eh4);
		next.addEventHandler(ActionEvent.ANY, eh4);

		tf.setPromptText("見たいイラストの番号を入力してください");
		tf.setPrefWidth(200);
		Button open = new Button("開く");
		MyEventHandler5 eh5 = new MyEventHandler5();
		open.addEventHandler(ActionEvent.ANY, eh5);

		//色ボタン用
		HBox hpn = new HBox();
		hpn.getChildren().addAll(clrs);
		hpn.setPadding(new Insets(10));
		hpn.setSpacing(10);

		HBox chbox = new HBox();
		chbox.getChildren().addAll(clback,next);
		chbox.setPadding(new Insets(10));
		chbox.setSpacing(10);
		chbox.setAlignment(Pos.TOP_RIGHT);

		HBox open_hbox = new HBox();
		open_hbox.getChildren().addAll(tf,open);
		open_hbox.setPadding(new Insets(10));
		open_hbox.setSpacing(10);

		// Column 0 holds the prompt and the open box, column 1 the arrow image, and column 2 the
		// canvas with the clear and next buttons beneath it.
		GridPane gp = new GridPane();
		gp.add(ivslb, 0, 0);
		gp.add(imgv, 1, 0);
		gp.add(cv, 2, 0);
		gp.add(open_hbox, 0, 1);
		gp.add(chbox, 2, 1);
		gp.setVgap(20);

		VBox panel_vbox = new VBox();
		panel_vbox.setBackground(null);
		panel_vbox.getChildren().addAll(hpn,gp);

		BorderPane pane = new BorderPane();
		pane.setBackground(null);
		pane.setTop(menubar);
		pane.setCenter(panel_vbox);

		Scene sen = new Scene(pane);
		sen.setFill(Color.LIGHTYELLOW);
		stage.setScene(sen);
		stage.setTitle("絵しりとりアプリ");
		stage.show();
	}

	// 現在の色＆座標で描画を行う
	private void drawCanvas() {
		// Each drag event stamps one shape of size×size pixels at (mx,my), so a fast drag leaves
		// separate dabs rather than a line.
		gc = cv.getGraphicsContext2D();
		gc.setFill(clr);
		if(maru) {//丸
			gc.fillOval(mx, my, size, size);
		}else {//四角
			gc.fillRect(mx, my, size, size);
		}
	}
	// カンバスをクリアする
	private void clearCanvas() {
		gc = cv.getGraphicsContext2D();
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, cv.getWidth(), cv.getHeight());
	}
	// カンバスを写真に変換し，名前をつけて保存．
	private void saveCanvas() {
		// カンバスをWritableImagーに変換する
		WritableImage wri = new WritableImage((int)cv.getWidth(), (int)cv.getHeight());
		// The snapshot must come before clearCanvas below, because once the canvas is wiped wri is
		// the only copy of the drawing.
		cv.snapshot(null, wri);
		// とりあえず.png で，「絵しりとり」という名前で適当なフォルダに保存してみる
		File file = new File("絵しりとり"+ n +".png");
		// Clearing happens before the write, so a failed write must restore the picture. The catch
		// block does that by drawing wri through gc, which clearCanvas has just set.
		clearCanvas();
		try {
			// 戻ってきたWritableImage の内容をPNGフォーマットでファイルに保存する。
			// この辺は javax.imageio を import して ImageIO のメソッドにお任せ。
			ImageIO.write(SwingFXUtils.fromFXImage(wri, null), "png", file);

		} catch (Exception e) {
			// 保存できなかったときは絵をカンバスに戻し，次へは進まない
			gc.drawImage(wri, 0, 0);
			return;
		}
		// The file is reloaded from the relative path just written, in the working directory. With
		// n = 1 the file is 絵しりとり1.png, the label reads "1枚目のイラストです", and n becomes 2 for the next
		// save.
		img = new Image(file.toURI().toString());
		ivs.setImage(img);
		// ImageView に幅と高さを設定しておく
		ivs.setFitWidth(300.0);
		ivs.setFitHeight(300.0);

		ivslb.setText(n +"枚目のイラストです");
		ivslb.setGraphic(ivs);
		ivslb.setContentDisplay(ContentDisplay.BOTTOM);

		// n is incremented only after a successful write, so a failed save retries the same
		// number.
		n++;
	}
	
	//イベントハンドラ実装
	//メニュー
	private class MyEventHandler1 implements EventHandler<ActionEvent>{
		/**
		 * Each id sets one field: the size (5, 10 or 30 pixels) or the shape flag. An id that
		 * matches none of them leaves the pen unchanged.
		 */
		@Override
		public void handle(ActionEvent event) {
			//どのメニューを選んだのか
			String t = ((RadioMenuItem)event.getTarget()).getId();
			//細い
			if (t.equals("細い")) size = 5;
			//普通
			if (t.equals("普通")) size = 10;
			//太い
			if (t.equals("太い")) size = 30;
			//形：丸
			if (t.equals("丸")) maru = true;
			//形：四角
			if (t.equals("四角")) maru = false;
		}
	}
	//キャンパス
	private class MyEventHandler2 implements EventHandler<MouseEvent>{
		@Override
		public void handle(MouseEvent event) {
			// Presses and releases draw nothing on their own, so a click without movement leaves
			// no mark.
			if(event.getEventType()== MouseEvent.MOUSE_DRAGGED) {//キャンバス上でドラッグされた場合
				mx = event.getX();
				my = event.getY();
				drawCanvas();
			}
		}
	}
	//色分けのボタン
	private class MyEventHandler3 implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			// ボタンのIDにより選択されたボタンを判別する
			String t = ((RadioButton)event.getTarget()).getId();

			// The conditions are independent ifs, but button ids are distinct, so only one
			// matches. ids[8] sets white, the canvas background colour, which makes that button an
			// eraser.
			if (t.equals(ids[0])) clr = Color.RED;
			if (t.equals(ids[1])) clr = Color.ORANGE;
			if (t.equals(ids[2])) clr = Color.ROYALBLUE;
			if (t.equals(ids[3])) clr = Color.SKYBLUE;
			if (t.equals(ids[4])) clr = Color.YELLOW;
			if (t.equals(ids[5])) clr = Color.GREEN;
			if (t.equals(ids[6])) clr = Color.PURPLE;
			if (t.equals(ids[7])) clr = Color.BLACK;
			//消しゴム（白ペン）
			if (t.equals(ids[8])) clr = Color.WHITE;
		}
	}
	//クリア＆次へ
	private class MyEventHandler4 implements EventHandler<ActionEvent> {
		/**
		 * The clear and next buttons share this handler. Any other id does nothing.
		 */
		@Override
		public void handle(ActionEvent event) {
			// Button のID を見て動作を切り替える
			String t = ((Button)event.getTarget()).getId();

			// クリア
			if (t.equals("clear")) {
				clearCanvas();
			}
			// 写真に保存
			if (t.equals("save")) {
				saveCanvas();
			}
		}
	}
	//開く
	private class MyEventHandler5 implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			// 入力された番号の画像を新しいウィンドウで表示する
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and this
			// handler does not catch it.
			int idh = Integer.parseInt(tf.getText());
			// Uses the same name pattern as saveCanvas, so entering 2 opens the second saved
			// drawing from the working directory.
			ImageView it = new ImageView(new File("絵しりとり"+idh+".png").toURI().toString());
			FlowPane newp = new FlowPane(it);
			Scene sen = new Scene(newp);
			Stage np = new Stage();
			np.setScene(sen);
			np.setTitle("絵しりとり"+idh+".png");
			np.show();
		}
	}
	
	// メイン関数
	public static void main(String[] args) {
		// launch creates the Application instance and calls start on the JavaFX application
		// thread.
		launch(args);
	}
}
