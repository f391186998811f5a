package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 計費對象類別
 */
public final class BillingItem {

	/**
	 * 項目類型（大於2時載入圖片）
	 */
	int level;

	/**
	 * 不同運營商條目
	 */
	private String[] labels;

	/**
	 * 面額
	 */
	int amount;

	/**
	 * 目錄號
	 */
	int order;

	/**
	 * 選擇精靈
	 */
	Sprite selectSprite;

	/**
	 * 文字精靈
	 */
	Sprite textSprite;

	/**
	 * 建立新的實例並設置值
	 *
	 * @param level			類型
	 * @param labels		標籤陣列
	 * @param amount		面額
	 * @param order			順序
	 * @param iconName		圖示名稱
	 * @param spriteName	精靈名稱
	 */
	public BillingItem(int level, String[] labels, int amount, int order, String iconName, String spriteName) {

		// 設定類型
		this.level = level;

		// 設置標籤陣列
		this.labels = labels;

		// 設定金額
		this.amount = amount;

		// 設置順序
		this.order = order;

		// 載入圖片
		if (this.level > 2) {
			try {
				Image img = Image.createImage("/billingimg/selectitem/" + iconName + "_select.png");
				selectSprite = new Sprite(img, img.getWidth(), img.getHeight() / 2);
				textSprite = new Sprite(Image.createImage("/billingimg/selectitem/" + iconName + "_text.png"));
			} catch (Exception ex) {
				System.out.println("建立" + iconName + "圖片時失敗");
			}
		}
	}

	/**
	 * 取得不同運營商的標題
	 *
	 * @param code	代碼
	 * @return	對應的標題，未知代碼時為空字串
	 */
	public final String getLabel(int code) {
		String label = "";
		switch (code) {
		case 1:
			label = labels[0];
			break;
		case 2:
			label = labels[2];
			break;
		case 5:
			label = labels[1];
			break;
		case 12:
			label = labels[3];
			break;
		default:
			break;
		}
		return label;
	}
}
