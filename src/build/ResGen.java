// Build-time generator of the placeholder art, fonts, level data and silent sounds
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import javax.imageio.ImageIO;

public class ResGen {
	static File out;
	static final String BALLS = "E82020,20C030,2050F0,F0E020,E020D0,20E0E0,F08810,F8F8F8,8030C0,8A5020";
	// Per pack: name, then "pattern count width height [colours]"; '*' in a pattern becomes 0..count-1.
	static final String[][] PACKS = {
		{ "gfx", "scarab* 4 12 12", "ball*0 10 10 10 " + BALLS, "ball100 1 10 10 909090", "miniBall* 10 5 5 " + BALLS,
			"bon*0 7 10 10", "fBall*0 4 10 10 FF5000,FF7800,FFA000,FFC800", "coin* 4 8 8 FFD700,F0C000,FFE060,D8B000",
			"newCoin* 4 8 8", "gunU 1 16 8", "gunD 1 16 8", "gunL 1 8 16", "gunR 1 8 16", "expl* 4 14 14",
			"effRoad* 2 6 6", "effBoom* 4 16 16" },
		{ "effects", "kernel* 2 6 6", "effRoad* 2 6 6", "holeColor 1 14 14" },
		{ "gameBack", "back* 5 32 32 283048,403020,402838,204038,383838", "bar 1 100 10 3060C0", "line 1 100 10 FFE040",
			"gBarLU 1 10 10", "gBarLD 1 10 10", "gBarRU 1 10 10", "gBarRD 1 10 10", "gBarU 1 16 10", "gBarD 1 16 10",
			"gBarCD 1 30 10", "roadC* 2 4 4", "road-0 1 12 12 685030", "road-1 1 10 10 C8A870", "holeIn 1 14 14",
			"holeOut 1 14 14", "holeUP 1 14 14", "decor* 5 20 20" },
		{ "menu", "mnuTile 1 16 16 304060", "mnuTileD 1 16 4", "mnuTileL 1 4 16", "mnuTileR 1 4 16", "mnuSel0 1 6 16",
			"mnuSel1 1 8 16", "mnuSel2 1 6 16", "mnuScrD 1 12 6", "mnuScrU 1 12 6", "mnuSelL 1 4 16", "mnuSelR 1 4 16",
			"softRL 1 4 16", "softC 1 8 16", "softLR 1 4 16", "scrC 1 8 8", "gBarU 1 16 8" },
		{ "artefact", "art* 33 24 24", "arAni* 4 40 60", "arEnd 1 60 60" } };

	static class B extends DataOutputStream {
		B() { super(new ByteArrayOutputStream()); }
		byte[] b() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		out = new File(a[0]);
		new File(out, "snd").mkdirs();
		for (String[] p : PACKS) pack(p);
		fonts();
		data();
		String[] snd = { "maintheme", "track", "wingame", "gameover", "winlevel", "shot", "disapear", "fault", "bonus" };
		for (int i = 0; i < snd.length; i++) midi("snd/" + snd[i] + ".mid", i < 2 ? 4 : i < 5 ? 2 : 0.4);
	}

	static void save(String name, byte[] b) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) { f.write(b); }
	}

	static int crc(String type, byte[] d) {
		CRC32 c = new CRC32();
		c.update(type.getBytes());
		c.update(d);
		return (int) c.getValue();
	}

	static byte[] chunk(String type, byte[] d) throws IOException {
		B o = new B();
		o.writeInt(d.length);
		o.writeBytes(type);
		o.write(d);
		o.writeInt(crc(type, d));
		return o.b();
	}

	// Indexed 8-bit PNG pieces: shared PLTE, per image width/height/IHDR-CRC, then one IDAT of a single colour.
	static void pack(String[] p) throws IOException {
		List<String> names = new ArrayList<>();
		List<int[]> dims = new ArrayList<>();
		ByteArrayOutputStream pal = new ByteArrayOutputStream();
		for (int s = 1; s < p.length; s++) {
			String[] t = p[s].split(" ");
			String[] cols = t.length > 4 ? t[4].split(",") : null;
			for (int i = 0; i < Integer.parseInt(t[1]); i++) {
				int k = names.size();
				names.add(t[0].replace("*", "" + i));
				dims.add(new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]) });
				int c = cols != null ? Integer.parseInt(cols[i], 16) : Color.HSBtoRGB(k * 0.618034f, 0.7f, 0.85f);
				pal.write(c >> 16);
				pal.write(c >> 8);
				pal.write(c);
			}
		}
		B o = new B();
		o.writeShort(names.size());
		for (String s : names) o.writeUTF(s);
		byte[] plte = chunk("PLTE", pal.toByteArray());
		o.writeShort(plte.length);
		o.write(plte);
		for (int[] d : dims) {
			B h = new B();
			h.writeInt(d[0]);
			h.writeInt(d[1]);
			h.write(new byte[] { 8, 3, 0, 0, 0 });
			o.writeShort(d[0]);
			o.writeShort(d[1]);
			o.writeInt(crc("IHDR", h.b()));
		}
		for (int k = 0; k < dims.size(); k++) {
			int w = dims.get(k)[0], h = dims.get(k)[1];
			byte[] raw = new byte[(w + 1) * h];
			for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i % (w + 1) == 0 ? 0 : k);
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) { d.write(raw); }
			byte[] c = chunk("IDAT", z.toByteArray());
			o.writeShort(c.length);
			o.write(c);
		}
		save(p[0] + ".pack", o.b());
	}

	static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);

	// One horizontal strip of outlined glyphs, each cell as wide as its advance (+1 for the outline).
	static BufferedImage strip(String s, int rgb, int[] w) {
		FontMetrics fm = new BufferedImage(1, 1, 2).createGraphics().getFontMetrics(FONT);
		int total = 0;
		for (int i = 0; i < s.length(); i++) total += w[i] = s.charAt(i) == ' ' ? 4 : fm.charWidth(s.charAt(i)) + 1;
		BufferedImage im = new BufferedImage(total, fm.getAscent() + fm.getDescent() + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setFont(FONT);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		for (int i = 0, x = 0; i < s.length(); x += w[i++]) {
			g.setClip(x, 0, w[i], im.getHeight());
			String c = s.substring(i, i + 1);
			for (int d = 0; d < 10; d++) {
				g.setColor(new Color(d < 9 ? 0x101010 : rgb));
				g.drawString(c, x + (d < 9 ? d % 3 : 2), fm.getAscent() + (d < 9 ? d / 3 : 1));
			}
		}
		return im;
	}

	static void fonts() throws IOException {
		StringBuilder a = new StringBuilder(" "), b = new StringBuilder();
		for (char c = 33; c <= 96; c++) a.append(c);
		a.append("{|}~");
		for (char c = '\u0410'; c <= '\u042F'; c++) b.append(c);
		b.append('\u0401');
		String[] set = { a.toString(), b.toString(), "\u00AB\u00BB\u2116\u2014\u2013\u2026\u2019\u201C\u201D" };
		String all = set[0] + set[1] + set[2];
		if (all.length() > 127) throw new IllegalStateException("too many glyphs");
		// Crop every strip to the rows used by the whole character set, so all files share one baseline.
		BufferedImage im = strip(all, 0xFFFFFF, new int[all.length()]);
		int top = im.getHeight(), bot = 0;
		for (int y = 0; y < im.getHeight(); y++)
			for (int x = 0; x < im.getWidth(); x++)
				if (im.getRGB(x, y) >>> 24 != 0) { top = Math.min(top, y); bot = y; }
		String[][] fonts = { { "fnta_0", all, "00FF55" }, { "fntb_0", all, "88FF33" }, { "font_0", set[0], "FFFFAA" },
			{ "font_1", set[1], "FFFFAA" }, { "font_2", set[2], "FFFFAA" } };
		for (String[] f : fonts) {
			int[] w = new int[f[1].length()];
			im = strip(f[1], Integer.parseInt(f[2], 16), w);
			ImageIO.write(im.getSubimage(0, top, im.getWidth(), bot - top + 1), "png", new File(out, f[0] + ".png"));
			B o = new B();
			o.writeByte(w.length);
			o.writeByte(1);
			for (int i = 0; i < w.length; i++) {
				o.writeUTF(f[1].substring(i, i + 1));
				o.writeByte(w[i]);
			}
			save(f[0] + ".dat", o.b());
		}
	}

	static void line(List<double[]> o, double[] p) {
		double[] a = o.get(o.size() - 1);
		int n = (int) Math.ceil(Math.hypot(p[0] - a[0], p[1] - a[1]) / 4);
		for (int j = 1; j <= n; j++) o.add(new double[] { a[0] + (p[0] - a[0]) * j / n, a[1] + (p[1] - a[1]) * j / n });
	}

	// Dense polyline through the corners, each inner corner rounded by a quadratic curve of radius <= r.
	static List<double[]> rounded(List<double[]> c, double r) {
		List<double[]> o = new ArrayList<>();
		o.add(c.get(0));
		for (int i = 1; i < c.size() - 1; i++) {
			double[] a = c.get(i - 1), b = c.get(i), n = c.get(i + 1);
			double l1 = Math.hypot(b[0] - a[0], b[1] - a[1]), l2 = Math.hypot(n[0] - b[0], n[1] - b[1]);
			double q = Math.min(r, Math.min(l1, l2) / 2), u = q / l1, v = q / l2;
			double[] s = { b[0] + (a[0] - b[0]) * u, b[1] + (a[1] - b[1]) * u }, e = { b[0] + (n[0] - b[0]) * v, b[1] + (n[1] - b[1]) * v };
			line(o, s);
			for (int j = 1; j <= 24; j++) {
				double t = j / 24.0, k0 = (1 - t) * (1 - t), k1 = 2 * t * (1 - t), k2 = t * t;
				o.add(new double[] { k0 * s[0] + k1 * b[0] + k2 * e[0], k0 * s[1] + k1 * b[1] + k2 * e[1] });
			}
		}
		line(o, c.get(c.size() - 1));
		return o;
	}

	static final int STEP = 22;

	// Level lv: type 0 = serpentine of 5-6 rows, 1 = square spiral, 2 = wavy serpentine of 3-4 rows.
	static void level(int lv, Map<String, byte[]> e) throws IOException {
		int t = lv % 3, v = lv / 3;
		List<double[]> c = new ArrayList<>();
		double r, amp = 0, sp = 0, top = 25, per = 100 + 20 * (v % 3);
		int rows = t == 0 ? 5 + v % 2 : 3 + v % 2;
		if (t == 1) {
			double d = 95 + 10 * (v % 3), x = 25, y = 25, L = 25, T = 25, R = 475, Bt = 475;
			r = 40;
			c.add(new double[] { x, y });
			for (int k = 0;; k++) {
				double nx = x, ny = y;
				switch (k % 4) {
					case 0: nx = R; break;
					case 1: ny = Bt; break;
					case 2: nx = L; break;
					default: ny = T + d;
				}
				if (Math.hypot(nx - x, ny - y) < 70) break;
				if (k % 4 == 3) { T += d; L += d; R -= d; Bt -= d; }
				c.add(new double[] { x = nx, y = ny });
			}
		} else {
			amp = t == 0 ? 0 : rows == 3 ? 45 : 22;
			top = 25 + amp;
			sp = (450 - 2 * amp) / (rows - 1);
			r = sp / 2;
			for (int k = 0; k < rows; k++) {
				double xs = k % 2 == 0 ? 25 : 475;
				c.add(new double[] { xs, top + k * sp });
				c.add(new double[] { 500 - xs, top + k * sp });
			}
		}
		List<double[]> d = rounded(c, r);
		int m = (int) Math.max(1, Math.round((450 - 2 * r) / (per / 2)));
		for (double[] p : d) {
			if (amp > 0 && p[0] >= 25 + r && p[0] <= 475 - r && Math.abs((p[1] - top) / sp - Math.round((p[1] - top) / sp)) < 1e-9)
				p[1] += amp * Math.sin(Math.PI * m * (p[0] - 25 - r) / (450 - 2 * r));
			if ((lv / 2) % 2 == 1) p[0] = 500 - p[0];
			if ((lv / 5) % 2 == 1) p[1] = 500 - p[1];
			if ((lv / 4) % 2 == 1) { double s = p[0]; p[0] = p[1]; p[1] = s; }
		}
		// Resample every STEP units of path length.
		List<int[]> pts = new ArrayList<>();
		double acc = 0, next = 0;
		for (int i = 1; i < d.size(); i++) {
			double[] a = d.get(i - 1), b = d.get(i);
			double l = Math.hypot(b[0] - a[0], b[1] - a[1]);
			while (next <= acc + l) {
				double f = l == 0 ? 0 : (next - acc) / l;
				pts.add(new int[] { (int) Math.round(a[0] + (b[0] - a[0]) * f), (int) Math.round(a[1] + (b[1] - a[1]) * f) });
				next += STEP;
			}
			acc += l;
		}
		int n = pts.size() - 1;
		boolean[] tg = new boolean[n];
		tg[n - (2 + lv % 3)] = true;
		if (lv % 4 != 0) tunnel: for (int k = 0; k < n / 4; k++) {
			int s = n / 2 + (k % 2 == 0 ? k / 2 : -k / 2 - 1), len = 3 + lv % 2;
			for (int j = s; j <= s + len; j++) {
				int[] p0 = pts.get(j - 1), p1 = pts.get(j), p2 = pts.get(j + 1);
				double ax = p1[0] - p0[0], ay = p1[1] - p0[1], bx = p2[0] - p1[0], by = p2[1] - p1[1];
				if ((ax * bx + ay * by) / Math.hypot(ax, ay) / Math.hypot(bx, by) < 0.995) continue tunnel;
			}
			tg[s] = tg[s + len] = true;
			break;
		}
		B o = new B();
		o.writeShort(pts.get(0)[0]);
		o.writeShort(pts.get(0)[1]);
		for (int i = 0; i < n; i++) {
			o.writeByte(pts.get(i + 1)[0] - pts.get(i)[0]);
			o.writeByte(pts.get(i + 1)[1] - pts.get(i)[1]);
			o.writeBoolean(tg[i]);
		}
		e.put("" + lv, o.b());
		// Coin spots: free grid points far from the path, spread apart.
		List<int[]> cand = new ArrayList<>();
		for (int x = 40; x <= 460; x += 10)
			for (int y = 40; y <= 460; y += 10) {
				double cl = 1e9;
				for (double[] p : d) cl = Math.min(cl, Math.hypot(p[0] - x, p[1] - y));
				if (cl >= 38) cand.add(new int[] { x, y, (int) cl / 8, (x * 31 + y * 17 + lv * 71) % 97 });
			}
		cand.sort((p, q) -> p[2] != q[2] ? q[2] - p[2] : p[3] - q[3]);
		List<int[]> coins = new ArrayList<>();
		for (int[] p : cand) {
			boolean ok = coins.size() < 3 + lv % 3;
			for (int[] q : coins) ok &= Math.hypot(p[0] - q[0], p[1] - q[1]) >= 100;
			if (ok) coins.add(p);
		}
		o = new B();
		for (int[] p : coins) { o.writeShort(p[0]); o.writeShort(p[1]); }
		e.put("c" + lv, o.b());
	}

	static void data() throws IOException {
		Map<String, byte[]> e = new LinkedHashMap<>();
		B o = new B();
		o.writeShort(176);
		o.writeShort(208);
		e.put("size", o.b());
		for (int lv = 0; lv < 35; lv++) level(lv, e);
		Random rnd = new Random(7);
		for (int m = 0; m < 9; m++) {
			o = new B();
			for (int i = 0; i < 4 + m % 5; i++) {
				o.writeByte(rnd.nextInt(5));
				o.writeShort(30 + rnd.nextInt(441));
				o.writeShort(30 + rnd.nextInt(441));
			}
			e.put("m" + m, o.b());
		}
		// Story pages on a 6x7 grid of the 176x208 layout, skipping the hero area at the middle left.
		List<int[]> cells = new ArrayList<>();
		for (int y = 0; y < 7; y++)
			for (int x = 0; x < 6; x++)
				if (x > 1 || y < 2 || y > 4) cells.add(new int[] { 4 + 29 * x, 4 + 29 * y });
		for (int n = 0; n < 33; n++) {
			o = new B();
			o.writeUTF("art" + n);
			int[] p = cells.get((n * 7 + 3) % cells.size());
			o.writeShort(p[0]);
			o.writeShort(p[1]);
			e.put("ar" + n, o.b());
		}
		int[][] hero = { { 12, 78, 12, 76, 12, 78 }, { 12, 78, 12, 76, 12, 78, 12, 76, 58, 74 } };
		for (int h = 0; h < 2; h++) {
			o = new B();
			for (int x : hero[h]) o.writeShort(x);
			e.put(h == 0 ? "herc" : "herc_morfing", o.b());
		}
		o = new B();
		o.writeShort(e.size());
		for (Map.Entry<String, byte[]> x : e.entrySet()) {
			o.writeUTF(x.getKey());
			o.writeInt(x.getValue().length);
			o.write(x.getValue());
		}
		save("dataBin.pack", o.b());
	}

	// Silent format-0 MIDI: 480 ticks per quarter at 120 bpm (960 ticks/s), tempo event, end of track after sec.
	static void midi(String name, double sec) throws IOException {
		int ticks = (int) Math.round(sec * 960);
		B t = new B();
		t.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });
		for (int s = 21; s >= 0; s -= 7) if (s == 0 || ticks >> s != 0) t.writeByte((ticks >> s & 0x7F) | (s > 0 ? 0x80 : 0));
		t.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
		B o = new B();
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(480);
		o.writeBytes("MTrk");
		o.writeInt(t.size());
		o.write(t.b());
		save(name, o.b());
	}
}
