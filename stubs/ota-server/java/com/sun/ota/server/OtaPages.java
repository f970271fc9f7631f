/*
 * Part of the stand-in for the OTA web service (see OtaServer): the small HTML pages it serves,
 * the update notes of the catalogue's ROMs, the FAQ (smartBots.html), the feedback form and the shop.
 */
package com.sun.ota.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class OtaPages {

	private OtaPages() {
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
	}

	static String text(String title, String text) {
		return page(title, "<p>" + esc(text) + "</p>");
	}

	/** One ROM's update notes page (the romHtmls page, updateLog.serv?romNo=). */
	static String notesPage(JSONObject rom) {
		return page(rom.getString("romName") + " 更新说明", notes(rom, false));
	}

	/** The notes of a model's ROMs, newest first, marking the phone's current version. */
	static String logPage(String model, List<JSONObject> roms, String currentVersion) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject rom : roms) {
			sb.append(notes(rom, rom.getString("romVersion").equals(currentVersion)));
		}
		return roms.isEmpty() ? text("更新日志 " + model, "暂无该机型的更新日志") : page("更新日志 " + model, sb.toString());
	}

	static String linkPage(String url, String version) {
		return page("更新日志 " + version, "<p><a href=\"" + esc(url) + "\">查看 " + esc(version) + " 的更新说明</a></p>");
	}

	private static String notes(JSONObject rom, boolean current) {
		double money = rom.getDoubleValue("romMoney");
		StringBuilder sb = new StringBuilder("<h3>").append(esc(rom.getString("romVersion")))
				.append(current ? "（当前版本）" : "").append("</h3><p>").append(esc(rom.getString("romDate")))
				.append("2".equals(rom.getString("romType")) ? " · 增量包" : " · 完整包")
				.append(money > 0 ? String.format(" · %.2f 元", money) : " · 免费").append("</p><ul>");
		for (Object n : rom.getJSONArray("notes")) {
			sb.append("<li>").append(esc(String.valueOf(n))).append("</li>");
		}
		return sb.append("</ul>").toString();
	}

	static String faq(JSONArray faq) {
		StringBuilder sb = new StringBuilder("<p>常见问题</p><dl>");
		for (Object o : faq) {
			JSONObject q = (JSONObject) o;
			sb.append("<dt>").append(esc(q.getString("q"))).append("</dt><dd>").append(esc(q.getString("a"))).append("</dd>");
		}
		return page("智能客服", sb.append("</dl>").toString());
	}

	static String feedbackForm() {
		return page("意见反馈", "<form method=\"post\" action=\"userFeedback.html\">"
				+ "<p><input name=\"contact\" placeholder=\"联系方式（QQ/邮箱）\"></p>"
				+ "<p><textarea name=\"content\" placeholder=\"请描述您遇到的问题或建议\"></textarea></p>"
				+ "<p><button type=\"submit\">提交</button></p></form>");
	}

	/** The shop: the ROMs that cost money (item=card: the pay card page). */
	static String shop(List<JSONObject> roms, String item) {
		StringBuilder sb = new StringBuilder("<ul>");
		for (JSONObject rom : roms) {
			if (rom.getDoubleValue("romMoney") > 0) {
				sb.append(String.format("<li>%s（%s）：%.2f 元</li>", esc(rom.getString("romVersion")),
						esc(rom.getString("phoneModel")), rom.getDoubleValue("romMoney")));
			}
		}
		return page("card".equals(item) ? "充值卡" : "刷机包商店", sb.append("</ul>").toString());
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
