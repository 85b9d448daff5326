/*
 * Serves file downloads by public name: init loads a table from a text file of name=target lines,
 * and each GET or POST takes the decoded query string as the name, looks up its target and streams
 * it as an attachment. A target starting with "http:" in any case is fetched over a URL
 * connection, and any other target is read as a file. The table is reloaded under its lock when
 * the base file's modification time moves past baseDate. Failures end in a small HTML page written
 * by error().
 */
package com.lanbetra.secure;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class SecureDownloadServlet extends HttpServlet {

	/**
	 * Init parameter names: "base" gives the mapping file path, "expires" gives the cache lifetime
	 * in seconds.
	 */
	private final static String BASE = "base";
	private final static String EXPIRES = "expires";
	private ServletContext context;
	private String separator = "/";

	private String baseFile = null;
	/**
	 * Stays -1 when the base parameter is missing or its first load fails, so doPost then answers
	 * every request with the configuration error.
	 */
	private long baseDate = -1;
	/**
	 * Maps public download names to an absolute or webapp-relative path, or to an http URL; it is
	 * the monitor for reloads.
	 */
	private Hashtable base = null;

	private String expires = null;

	private final static String VERSION = "ver. 1.4";
	private final static String CPR = "&copy; <a href=\"mailto:info@examplesoft.example\">Examplesoft</a> ";


	/**
	 * Reads the init parameters once and loads the table; failures are only printed, and requests
	 * then fail at the configuration check.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		this.context = config.getServletContext();

		expires = getInitParameter(EXPIRES);

		base = new Hashtable();
		if ((baseFile = getInitParameter(BASE)) != null) {
			String errMsg;
			if ((errMsg = loadFile(baseFile, base)) != null)
				System.out.println(errMsg);
			else
				baseDate = lookupFile(baseFile).lastModified();
		} else {
			System.out.println("Could not get an initial parameter " + BASE);
		}
		separator = System.getProperty("file.separator");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException {
		doPost(request, response);
	}


	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException {
		BufferedInputStream bis = null;

		String query = request.getQueryString();
		// The whole query string is the file name, e.g. "?my+file%2Ezip" gives "my file.zip"; it
		// must match a table key exactly.
		String fileName = query == null ? "" : decode(query);

		if (baseFile == null || baseDate <= 0) {
			error(response, "Download: configuraion error");
			return;
		}
		if (fileName.length() == 0) {
			error(response, "Download: Could not get file name ");
			return;
		}

		File baseFile_ = lookupFile(baseFile);
		// Reloads the mapping when the base file on disk is newer than the copy in memory. The
		// error from loadFile is ignored here, so a failed reload leaves the table empty and every
		// lookup fails. The reload holds the table's lock, so a concurrent get waits for it to end.
		synchronized (base) {
			if (baseFile_.lastModified() > baseDate) {
				loadFile(baseFile, base);
				baseDate = baseFile_.lastModified();
			}
		}

		String fullName = (String) base.get(fileName);
		if (fullName == null) {
			error(response, "Could not find file " + fileName);
			return;
		}
		if (fullName.toUpperCase().startsWith("HTTP:")) {
			URLConnection conn;
			try {
				URL url = new URL(fullName);
				conn = url.openConnection();
				conn.setDoInput(true);
				conn.setUseCaches(false);
			} catch (Exception e) {
				error(response, "Could not get file " + fileName);
				return;
			}
			try {

				conn.getContentType();
				// Returns -1 when the remote side sends no length, so the header below is set only
				// for a positive value.
				int length = conn.getContentLength();

				OutputStream out;
				try {
					bis = new BufferedInputStream(conn.getInputStream());

					if (expires != null) {
						long expTime = -1L;

						try {
							// Seconds, e.g. "3600" sets Expires to now plus 3,600,000 ms and
							// max-age=3600; a non-numeric or non-positive value sets neither
							// header.
							expTime = Long.parseLong(expires);
						} catch (Exception e) {
							expTime = -1;
						}
						if (expTime > 0) {
							response.setDateHeader("Expires", new Date().getTime()
									+ expTime * 1000L);
							response.setHeader("Cache-Control", "max-age=" + expTime);
						}
					}
					if (length > 0) {
						response.setContentLength(length);
					}
					response.setContentType("application/octet-stream");
					response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");

					out = response.getOutputStream();

					int itm;

					// Copies one byte per read call; the buffered stream keeps this from being one
					// network read per byte.
					while ((itm = bis.read()) >= 0) {
						out.write(itm);
					}

				} catch (Exception e) {
					if (bis != null)
						bis.close();
					// Clears the headers and the stream already taken, so error() can write a page
					response.reset();
					error(response, "Could not read file " + fileName);
					return;
				}
				if (bis != null)
					bis.close();
				out.flush();
				out.close();

				return;
			} catch (Exception e) {
				error(response, "Could not read file " + fileName);
				return;
			}
		}
		// Relative targets are resolved against the web application root, absolute ones used as
		// they are.
		File file = lookupFile(fullName);
		if (file == null) {
			error(response, "Could not read file " + fileName);
			return;
		}
		// Explains the failure inline instead of through error(), telling a missing file apart
		// from an unreadable one.
		if (!file.exists() || !file.canRead()) {
			response.setContentType("text/html");
			PrintWriter pw = response.getWriter();
			pw.println("<html><font face=\"Arial\">");
			pw.println("<br><br><br>Could not read file " + escapeHtml(fileName));
			pw.print("<br>Reasons are: ");
			if (!file.exists())
				pw.println("file does not exist");
			else
				pw.println("file is not readable at this moment");
			pw.println("<br><br><br>" + CPR + VERSION);
			pw.println("</font></html>");
			pw.flush();
			pw.close();
			return;
		}
		// Reads whether the client accepts gzip.
		String encoding = request.getHeader("Accept-Encoding");
		boolean isZipped = false;
		if (encoding != null)
			isZipped = encoding.indexOf("gzip") >= 0;
		// gzip encoding is switched off regardless of what the client accepts
		isZipped = false;
		if (expires != null) {
			long expTime = -1L;

			try {
				expTime = Long.parseLong(expires);
			} catch (Exception e) {
				expTime = -1;
			}
			if (expTime > 0) {
				response.setDateHeader("Expires",
						new Date().getTime() + expTime * 1000L);
				response.setHeader("Cache-Control", "max-age=" + expTime);
			}
		}

		if (isZipped) {
			response.setHeader("Content-Encoding", "gzip");

			response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
			OutputStream out = response.getOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(out);
			dumpFile(file, gout);
			gout.close();
			out.close();
		} else {
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
			response.setContentLength((int) file.length());
			OutputStream out = response.getOutputStream();

			dumpFile(file, out);
			out.flush();
			out.close();
		}
	}

	/**
	 * Clears the table first, so on a read error it is left holding only the lines read before the
	 * error; returns the exception text, or null on success.
	 */
	private String loadFile(String fileName, Hashtable table) {
		String error = null;
		String delimiter = "=";
		int max = 5;
		table.clear();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
				lookupFile(fileName))))) {
			String st;
			while ((st = in.readLine()) != null) {
				if ((st = st.trim()).length() > 0) {
					int i = st.indexOf(delimiter);
					// The delimiter must not be the first or last character, so lines such as "=x"
					// or "x=" are skipped; comment lines starting with '#' or "//" are skipped
					// too.
					if ((i > 0) && (i < st.length() - 1)) {
						if (st.charAt(0) != '#' && !st.startsWith("//"))
							if (max > 0)
								table.put(st.substring(0, i).trim(), st.substring(i + delimiter.length())
										.trim());
					}
					// Counts every non-empty line, including comments and lines without '=', so
					// only entries among the first five non-empty lines are stored.
					max--;
				}
			}
		} catch (Exception e) {
			error = e.toString();
		}

		return error;
	}

	/**
	 * Returns the text after the first match of sname up to the next '&', e.g. query "a=1&b=2"
	 * with sname "b=" gives "2"; a missing query or name gives "".
	 */
	private String getFromQuery(String query, String sname) {
		if (query == null)
			return "";
		int indx = query.indexOf(sname);
		if (indx < 0)
			return "";
		String res = query.substring(indx + sname.length());
		indx = res.indexOf("&");
		return indx < 0 ? res : res.substring(0, indx);
	}

	/**
	 * Streams the file in 4096-byte chunks; read and write errors are swallowed, so the caller
	 * cannot tell a partial copy from a full one.
	 */
	private void dumpFile(File file, OutputStream out) {
		byte[] buff = new byte[4096];
		int cnt;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			while ((cnt = in.read(buff, 0, buff.length)) != -1)
				out.write(buff, 0, cnt);
		} catch (Exception e) {
		}
	}

	// URL-decodes '+' and %XX sequences
	private String decode(String enc) {
		// Worked example: "%41" gives 4*16+1 = 65, the character 'A'.
		StringBuffer buff = new StringBuffer(0);
		for (int i = 0; i < enc.length(); i++) {
			char ch = enc.charAt(i);
			if (ch == '+')
				buff.append(' ');
			else if (ch == '%') {
				char c2 = 0;
				// Always consumes the next two chars after '%'. A non-hex char or the end of the
				// query ends accumulation early, and the value built so far is appended.
				for (int j = 0; j < 2; j++) {
					// The shift comes before the end and non-hex checks, so "%4" at the end of the
					// query gives 4*16 = 64, not 4; in "%4z" the 'z' is consumed and dropped.
					c2 *= 16;
					if (i + 1 >= enc.length())
						break;
					ch = enc.charAt(++i);
					if ((ch >= '0') && (ch <= '9'))
						c2 += ch - '0';
					else if (((ch >= 'A') && (ch <= 'F'))
							|| ((ch >= 'a') && (ch <= 'f')))
						switch (ch) {
						case 'a':
						case 'A':
							c2 += 10;
							break;
						case 'b':
						case 'B':
							c2 += 11;
							break;
						case 'c':
						case 'C':
							c2 += 12;
							break;
						case 'd':
						case 'D':
							c2 += 13;
							break;
						case 'e':
						case 'E':
							c2 += 14;
							break;
						case 'f':
						case 'F':
							c2 += 15;
							break;
						default:
							break;
						}
					else
						break;
				}
				buff.append(c2);
			} else
				buff.append(ch);
		}
		return buff.toString();
	}

	/**
	 * Escapes the four characters that could break out of HTML text or a quoted attribute; text
	 * must not be null.
	 */
	private String escapeHtml(String text) {
		StringBuffer buff = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '<':
				buff.append("&lt;");
				break;
			case '>':
				buff.append("&gt;");
				break;
			case '&':
				buff.append("&amp;");
				break;
			case '"':
				buff.append("&quot;");
				break;
			default:
				buff.append(ch);
			}
		}
		return buff.toString();
	}

	/**
	 * Takes the response's writer, so it only works if the output stream has not been obtained
	 * yet, which is why the copy failure path resets first.
	 */
	private void error(HttpServletResponse response, String text) throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<br><br><br>" + escapeHtml(text));
		out.println("<br><br><br>" + CPR + VERSION);
		out.println("</html>");
		out.flush();
		out.close();
	}

	public String getServletInfo() {
		return "A SecureDownloadServlet servlet (c) Examplesoft  mailto: info@examplesoft.example";
	}

	/**
	 * Resolves relative names through the servlet context's real path of "/", so it depends on the
	 * context set in init.
	 */
	private File lookupFile(String fname) {
		File file = new File(fname);
		if (!file.isAbsolute())
			file = new File(context.getRealPath("/"), fname);
		return file;
	}
}
