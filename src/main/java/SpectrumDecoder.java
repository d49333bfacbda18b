import java.util.Base64;

/**
 * The Huffman stage of Layer III: reads the big-value pairs and the count1 quads of one granule
 * and channel into the decoder's rawSamples.
 */
public final class SpectrumDecoder
{
	/** Per channel, the end of the lines decoded by the last readSpectrum (at most 576). */
	public static int[] sampleCounts = new int[2];

	private BitReader bitstream;
	private Mp3Decoder decoder;

	/** Linbits of the big-value tables 0-31. */
	private static final int[] linbits = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		1, 2, 3, 4, 6, 8, 10, 13, 4, 5, 6, 7, 8, 9, 11, 13};

	/**
	 * Decode trees of the big-value tables 0-31 and, at 32, of count1 table A. Entries come in
	 * pairs for the bits 0 and 1: a positive entry is the index of the next pair, any other entry
	 * is the negated value. Tables 0, 4 and 14 have none.
	 */
	private static final int[][] trees = new int[33][];

	/**
	 * The codes of ISO/IEC 11172-3 Annex B tables 1, 2, 3, 5-13, 15, 16, 24 and count1 table A,
	 * each as its code tree in preorder: bit 0 for a branch, bit 1 and 8 bits of value for a leaf
	 * (x << 4 | y for a pair, vwxy for a quad).
	 */
	private static final String CODES =
		"ERgMQgAEigUSSGQRFAYhAAJFAokkMgiERQGAAEzkcymJE4GmEiIlIUCkERQGIQABM4HI0ymCJzEkUCiRIZBAURRCAABVaKql"
		+ "TTWiElqUVKigs0VBQ5mJJQoooNACCSNMoGicxJhIokSFApBEUBiEAABVapRamTWiSUqUFipUU0oZUJnJBQopQSCUBI5kETmK"
		+ "BzCRIFIESkMRIDEIAAKrRZqqaqQUoklVKKlRmihqhBBJKEmdARSgiRzKJpigcwEigUSSGQERgKIQAAF3s67Vcutmo5dKsss3"
		+ "FzoxVapY0nuQWSD3BYlFmpBlTokXFxTaTCS1KKqimlDItYVgQWoAklCTOCIpQSgSNMoGROYphIhEpCgUgiKAxCAABd7Ou11L"
		+ "NR10VeqirWWbrnRgotUTWpydclkg5cUXuBNrGsCiSUFSgsVsRJoNFiwqjNCoKHM0koQIpQUEoCRzJE5iIHMJFISJIFIIiQGI"
		+ "QAALvZ7sq91LNR10spVpuXOqycXKjLJFy4oPcE2sYUWqKIg0FSaxFhRawE1qaS1IIrUU0oYqEEkihRQmdBSOZAoEDmETTGRI"
		+ "lIQgUggERQGIAAAP9/P77f+9/fPdz3e34/fOdxr/S9ndD9c3fPXnz8+pve2GP/DmNdnjHL/fvudprd4cv7W8PRX2d7J9fO1m"
		+ "7FP+hyvN80/Y3sBL/kW7OQ8cmvasvvXpwcjrT5uWb1SP/EPg3XlPJjFt8Z4kuhyPeEPBXXVvhx6axe4HUzTU2xxp6B073LXS"
		+ "jpt1c4pmb1ww0+XpfRIb0GK1AUziLXtk8lhwq2bXExwHBZiGOA2lqGmvM7bNiK0JW0tpaReMOZRd7tshG9iQvYMtShOtGrOV"
		+ "SrRAjWhIVaNAMNScmTmsMLZxKckVe6zgwazUculWWW5iM5EhOQUjCC5KNZJQwUYAm8ni64qrBxcJssdFKpJlimpgUIwBFrCg"
		+ "1gBU6JJVSgqK1ETShqhJChTOKBQUEoBI5lEyYwNMJERKQoFICIwGIQAAB//e/3fe5/eeP53nt379ud7B3de/W+PXzXcz4fn1"
		+ "N72zH/hzM8PTf331p2t4t7XQ8OX9jHehX86fW/PPrByt2dnG08+k/fPsA80vfJbvgR/4s5yRXtW3XlL711O8gYzkJ9bTreNm"
		+ "9yJdqnijx4UO8Cu9UC+cdTcW6jcZoam2ONPXT6QS2Gx1e9udFXOg4uKDUUxxLWbZmYYnnDF607TOBC3CSytgbWOMTmDg0ttL"
		+ "UJ3edmZfEJXWhsmljbYthaRlqU0l4MPOtGFZyqVaIjWhIVoLQMNSWUnJk13hKsYUCU2ddskyKM5AUjCKvdScYNZqOJRgkYwI"
		+ "ukIYCrFlm650YJPclki5VbiQe4TYWOiqpJixRYg1gmoLCqdESWpEVqJBahNBQ5IoUzUFFIIJHMigQOJkxmEiCJSFApBESAxC"
		+ "AAA9/+d/+nP/jf/s179Z8/P4x4v/3W/7f8K/9ae+nzPgn4HOezu956Xq7L3Pb6zfc07nb1w5jW9ov2s5Q5N9r29+QS+Hx98Q"
		+ "Z5vOWY70M75xu8a7FuebOBq908vXU55MYcifLa62bBudV4XUbjUl7bfoeMQ7wK71S+cdTcWAzVscaelc4sNGK1DM0w216ngV"
		+ "vExxwGYvLxJdHg6ctdLok7ZfER0cS1uHp0scLag4MMUvaFq02zFa0srbKNjYoXsC05ZStILxh9GTqsyoAyto0JhrvlBSavZ9"
		+ "ERpCtATnJqxhRKckXaExkyLIUgwl1TjBgs0owRR7pGDA4AhFWm4uay0ZJ7kLJVYPFwuK4TYsdFVSTFiiywoNYBU01oiS1JUU"
		+ "VgoE0oaoSQoUzihQUEoCRzIicxIHMJERKQoFICIwGIQAA9/+d/+nP/jf/s/TX59+fwGPv/3W/7Ff+qn/QJ/80v+R8Uf+Ah57"
		+ "u89vOHs7rfes5vca71Bve25mePTrXa3g5eOejOnZvzz6z/gDlbtjewId4Ib5hbs5yVe3Q8rV311/IYzkFOl0+C29Z482bnVP"
		+ "FHh4a66t8OPTWL3AOpmmpthxp66ctHSjq97c6NccXFBqMypnELXtjoQyeDh3pp5YcKttrHAMTmHBpY4ELnZsIVGjaLVpi85c"
		+ "0EJyA2eIJXWtkNLG2xtLLaQFKvGHTrRlZyqVaIaG0MNdyk5ROcmBWMKlNnLtkkZyIpGEVe6k4wazSgMFGFHuhgUIwCrWURdB"
		+ "7hcybye5BRrIqtxJtY1Fqgk1iRawiDWCaqnRAElqSKoLUFRTShkkoSZxQUFBKAkcyROYhA5hIokkKBSAiMBRCAAQuHobDiDw"
		+ "WEkGgaFQwgUBQSEQAA==";

	private static int codeBitPos;
	private static int treeSize;

	static {
		byte[] data = Base64.getDecoder().decode(CODES);
		int[] tables = {1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 24, 32};
		for (int i = 0; i < tables.length; i++)
		{
			trees[tables[i]] = new int[512];
			treeSize = 0;
			readNode(trees[tables[i]], data);
		}
		// Tables 17-23 share the codes of table 16 and tables 25-31 those of table 24.
		for (int t = 17; t < 24; t++)
			trees[t] = trees[16];
		for (int t = 25; t < 32; t++)
			trees[t] = trees[24];
	}

	private static int readCodeBits(byte[] data, int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++, codeBitPos++)
			value = value << 1 | data[codeBitPos >> 3] >> 7 - (codeBitPos & 7) & 1;
		return value;
	}

	/** Reads one node and everything under it; the root lands at index 0. */
	private static int readNode(int[] tree, byte[] data)
	{
		if (readCodeBits(data, 1) != 0)
			return -readCodeBits(data, 8);
		int node = treeSize;
		treeSize += 2;
		tree[node] = readNode(tree, data);
		tree[node + 1] = readNode(tree, data);
		return node;
	}

	public SpectrumDecoder(BitReader bitstream, PlayerApplet player)
	{
		this.bitstream = bitstream;
		this.decoder = player.player.decoder;
	}

	/**
	 * Walks the tree along the next bits of the window (no code is longer than 19 bits) and
	 * consumes the code.
	 */
	private final int decode(int[] tree)
	{
		int code = bitstream.peekWindowBits(19);
		int node = 0;
		int length = 0;
		do
			node = tree[node + (code >>> 18 - length++ & 1)];
		while (node > 0);
		bitstream.skipWindowBits(length);
		return -node;
	}

	/**
	 * Decodes the spectrum of one granule and channel. The bit position is just past the
	 * scalefactors; part2_3_length minus their bits is left, and the position ends there whatever
	 * was read.
	 */
	public final void readSpectrum(SideInfoReader si, int granule, int channel, int scalefactorBits)
	{
		int[] samples = decoder.rawSamples[channel];
		int[] longBands = decoder.longBands;
		int start = bitstream.windowBitPos;
		int budget = si.part23Length[granule][channel] - scalefactorBits;

		// Region 1 and 2 start lines; region counts are not sent with window switching.
		int region1;
		int region2;
		if (si.windowSwitching[granule][channel] != 0)
		{
			region1 = si.blockType[granule][channel] == 2 ? 36 : longBands[7] + 1;
			region2 = 576;
		}
		else
		{
			region1 = longBands[si.region0Count[granule][channel]] + 1;
			region2 = longBands[Math.min(si.region0Count[granule][channel] + si.region1Count[granule][channel] + 1, 21)] + 1;
		}

		int bigValuesEnd = Math.min(2 * si.bigValues[granule][channel], 576);
		int line;
		for (line = 0; line < bigValuesEnd; line += 2)
		{
			int table = si.tableSelect[granule][channel][line < region1 ? 0 : line < region2 ? 1 : 2];
			int x = 0;
			int y = 0;
			if (trees[table] != null)
			{
				int value = decode(trees[table]);
				x = value >> 4;
				y = value & 15;
				if (x == 15)
					x += bitstream.readWindowBits(linbits[table]);
				if (x != 0 && bitstream.readWindowBits(1) != 0)
					x = -x;
				if (y == 15)
					y += bitstream.readWindowBits(linbits[table]);
				if (y != 0 && bitstream.readWindowBits(1) != 0)
					y = -y;
			}
			samples[line] = x;
			samples[line + 1] = y;
		}

		// count1 quads until the bits run out; table B is 4 bits, inverted.
		while (line <= 572 && (bitstream.windowBitPos - start & 32767) < budget)
		{
			int value;
			if (si.count1TableSelect[granule][channel] == 0)
				value = decode(trees[32]);
			else
				value = 15 - bitstream.readWindowBits(4);
			for (int i = 0; i < 4; i++)
			{
				int v = value >> 3 - i & 1;
				if (v != 0 && bitstream.readWindowBits(1) != 0)
					v = -v;
				samples[line + i] = v;
			}
			// A quad that runs past the end is dropped.
			if ((bitstream.windowBitPos - start & 32767) > budget)
				break;
			line += 4;
		}
		sampleCounts[channel] = line;
		for (int i = line; i < samples.length; i++)
			samples[i] = 0;

		bitstream.windowBitPos = start + budget & 32767;
	}
}
