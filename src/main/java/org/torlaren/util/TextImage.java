/*
 * Servlet that draws the text request parameter onto a background JPEG chosen by the text's length
 * and streams the result back as JPEG. GET is handed to doPost, which first gathers the background
 * file, position and font settings, with per-length defaults, then loads the image from the web
 * application's real path, draws the text and encodes it into the response stream.
 */
package org.torlaren.util;

import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TextImage extends HttpServlet {

	private static final long serialVersionUID = -8698431154930340438L;

	public void init() throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("image/jpeg;charset=GBK");
		String text = "";
		String imagefile = "";
		int x = 0;
		int y = 0;
		String fontcolor = "";
		int fontsize = 0;
		String fontstyle = "";
		String fontname = "";
		String charset = "";
		String path = "/images/";
		try {
			text = ParamUtil.getParameter(request, "text");
			// The branch is chosen by character count, the literals having lengths 2, 3, 4 and 5;
			// branches differ only in background file and default x.
			if (text.length() == "我是".length()) {
			    imagefile = new StringBuilder().append(path).append("two.jpg").toString();
				x = ParamUtil.getIntParameter(request, "x", 13);
				y = ParamUtil.getIntParameter(request, "y", 19);
				fontcolor = ParamUtil.getStringParameter(request, "fontColor", "000000");
				fontsize = ParamUtil.getIntParameter(request, "fontSize", 14);
				fontstyle = ParamUtil.getStringParameter(request, "fontStyle", "plain");
				fontname = ParamUtil.getStringParameter(request, "fontName", "ZYSong18030");
				// Two-character text gets two spaces between its characters, so "AB" is drawn as
				// "A  B" at the default (13, 19).
				text = new StringBuilder().append(text.substring(0, 1)).append("  ").append(text.substring(1, 2)).toString();
			}
			else if (text.length() == "我是人".length()) {
				imagefile = new StringBuilder().append(path).append("three.jpg").toString();
				x = ParamUtil.getIntParameter(request, "x", 20);
				y = ParamUtil.getIntParameter(request, "y", 19);
				fontcolor = ParamUtil.getStringParameter(request, "fontColor", "000000");
				fontsize = ParamUtil.getIntParameter(request, "fontSize", 14);
				fontstyle = ParamUtil.getStringParameter(request, "fontStyle", "plain");
				fontname = ParamUtil.getStringParameter(request, "fontName", "ZYSong18030");
			}
			else if (text.length() == "我是个人".length()) {
				imagefile = new StringBuilder().append(path).append("four.jpg").toString();
				x = ParamUtil.getIntParameter(request, "x", 12);
				y = ParamUtil.getIntParameter(request, "y", 19);
				fontcolor = ParamUtil.getStringParameter(request, "fontColor", "000000");
				fontsize = ParamUtil.getIntParameter(request, "fontSize", 14);
				fontstyle = ParamUtil.getStringParameter(request, "fontStyle", "plain");
				fontname = ParamUtil.getStringParameter(request, "fontName", "ZYSong18030");
			}
			else if (text.length() == "我是一个人".length()) {
				imagefile = new StringBuilder().append(path).append("five.jpg").toString();
				x = ParamUtil.getIntParameter(request, "x", 14);
				y = ParamUtil.getIntParameter(request, "y", 19);
				fontcolor = ParamUtil.getStringParameter(request, "fontColor", "000000");
				fontsize = ParamUtil.getIntParameter(request, "fontSize", 14);
				fontstyle = ParamUtil.getStringParameter(request, "fontStyle", "plain");
				fontname = ParamUtil.getStringParameter(request, "fontName", "ZYSong18030");
			}
			else {
				// Any other length, including empty text, uses the two-character background and
				// defaults, without the spacing.
				imagefile = new StringBuilder().append(path).append("two.jpg").toString();
				x = ParamUtil.getIntParameter(request, "x", 13);
				y = ParamUtil.getIntParameter(request, "y", 19);
				fontcolor = ParamUtil.getStringParameter(request, "fontColor", "000000");
				fontsize = ParamUtil.getIntParameter(request, "fontSize", 14);
				fontstyle = ParamUtil.getStringParameter(request, "fontStyle", "plain");
				fontname = ParamUtil.getStringParameter(request, "fontName", "ZYSong18030");
			}
		} catch (Exception e) {
			// A failure here is printed and processing goes on with whatever was set; if imagefile
			// is still empty, nothing is drawn and the stream is just closed.
			e.printStackTrace();
		}

		ServletOutputStream out = response.getOutputStream();

		if (imagefile.toLowerCase().endsWith(".jpeg")
				|| imagefile.toLowerCase().endsWith(".jpg")) {
			response.setContentType("image/jpeg;charset=GBK");
			// Maps a context-relative name such as /images/two.jpg to a file system path.
			String imagepath = this.getServletContext().getRealPath(imagefile);
			File file = new File(imagepath);
			InputStream is = new FileInputStream(file);
			BufferedImage image;
			try {
				image = JPEGCodec.createJPEGDecoder(is).decodeAsBufferedImage();
			} finally {
				is.close();
			}
			Graphics g = image.getGraphics();
			// fontColor is read as hexadecimal RGB, so "000000" is black and "FF0000" red.
			g.setColor(new Color(Integer.parseInt(fontcolor, 16)));
			Font font = new Font(fontname, Font.PLAIN, fontsize);
			// An unrecognised style keeps the plain font.
			if (fontstyle.equalsIgnoreCase("italic"))
				font = new Font(fontname, Font.ITALIC, fontsize);
			if (fontstyle.equalsIgnoreCase("bold"))
				font = new Font(fontname, Font.BOLD, fontsize);
			if (fontstyle.equalsIgnoreCase("plain"))
				font = new Font(fontname, Font.PLAIN, fontsize);
			g.setFont(font);
			g.drawString(text, x, y);
			// The image is encoded straight into the response stream, which is then closed.
			JPEGCodec.createJPEGEncoder(out).encode(image);
		}
		out.close();
	}

	public void destroy() {
	}
}
