/**
 * The hybrid filterbank after alias reduction: the windowed IMDCT of each subband with
 * overlap-add, then the polyphase synthesis of 32 output samples per time slot.
 */
public final class Imdct
{
	/** Overlap-add memory, the second half of each subband's last transform: [channel][subband][sample]. */
	public float[][][] overlap = new float[2][32][18];

	private float[][][] subbandValues;
	private short[][] convertBuffer;

	/** The 1024-value synthesis FIFO of each channel and where its newest 64 values start. */
	private float[][] fifo = new float[2][1024];
	private int[] fifoStart = new int[2];

	private float[] transformed = new float[36];
	private float[] slot = new float[32];

	/** Windows of block types 0, 1 and 3 (36 values); row 2 holds the 12-value short window. */
	private static final float[][] windows = new float[4][36];
	private static final float[][] longCos = new float[36][18];
	private static final float[][] shortCos = new float[12][6];
	private static final float[][] matrix = new float[64][32];
	private static final float[] synthesisWindow = new float[512];

	/**
	 * The synthesis window D[0..256] of ISO/IEC 11172-3 Annex B in units of 2^-16, with the sign
	 * it has in every other block of 64 taken out; D[512 - i] mirrors D[i] the same way.
	 */
	private static final int[] windowValues = {
		0, -1, -1, -1, -1, -1, -1, -2, -2, -2, -2, -3, -3, -4, -4, -5,
		-5, -6, -7, -7, -8, -9, -10, -11, -13, -14, -16, -17, -19, -21, -24, -26,
		-29, -31, -35, -38, -41, -45, -49, -53, -58, -63, -68, -73, -79, -85, -91, -97,
		-104, -111, -117, -125, -132, -139, -147, -154, -161, -169, -176, -183, -190, -196, -202, -208,
		-213, -218, -222, -225, -227, -228, -228, -227, -224, -221, -215, -208, -200, -189, -177, -163,
		-146, -127, -106, -83, -57, -29, 2, 36, 72, 111, 153, 197, 244, 294, 347, 401,
		459, 519, 581, 645, 711, 779, 848, 919, 991, 1064, 1137, 1210, 1283, 1356, 1428, 1498,
		1567, 1634, 1698, 1759, 1817, 1870, 1919, 1962, 2001, 2032, 2057, 2075, 2085, 2087, 2080, 2063,
		2037, 2000, 1952, 1893, 1822, 1739, 1644, 1535, 1414, 1280, 1131, 970, 794, 605, 402, 185,
		-45, -288, -545, -814, -1095, -1388, -1692, -2006, -2330, -2663, -3004, -3351, -3705, -4063, -4425, -4788,
		-5153, -5517, -5879, -6237, -6589, -6935, -7271, -7597, -7910, -8209, -8491, -8755, -8998, -9219, -9416, -9585,
		-9727, -9838, -9916, -9959, -9966, -9935, -9863, -9750, -9592, -9389, -9139, -8840, -8492, -8092, -7640, -7134,
		-6574, -5959, -5288, -4561, -3776, -2935, -2037, -1082, -70, 998, 2122, 3300, 4533, 5818, 7154, 8540,
		9975, 11455, 12980, 14548, 16155, 17799, 19478, 21189, 22929, 24694, 26482, 28289, 30112, 31947, 33791, 35640,
		37489, 39336, 41176, 43006, 44821, 46617, 48390, 50137, 51853, 53534, 55178, 56778, 58333, 59838, 61289, 62684,
		64019, 65290, 66494, 67629, 68692, 69679, 70590, 71420, 72169, 72835, 73415, 73908, 74313, 74630, 74856, 74992,
		75038
	};

	static {
		for (int i = 0; i < 36; i++)
		{
			float sine = (float) Math.sin(Math.PI / 36 * (i + 0.5));
			windows[0][i] = sine;
			windows[1][i] = i < 18 ? sine : i < 24 ? 1 : i < 30 ? (float) Math.sin(Math.PI / 12 * (i - 17.5)) : 0;
			windows[3][i] = i < 6 ? 0 : i < 12 ? (float) Math.sin(Math.PI / 12 * (i - 5.5)) : i < 18 ? 1 : sine;
			for (int k = 0; k < 18; k++)
				longCos[i][k] = (float) Math.cos(Math.PI / 72 * (2 * i + 19) * (2 * k + 1));
		}
		for (int i = 0; i < 12; i++)
		{
			windows[2][i] = (float) Math.sin(Math.PI / 12 * (i + 0.5));
			for (int k = 0; k < 6; k++)
				shortCos[i][k] = (float) Math.cos(Math.PI / 24 * (2 * i + 7) * (2 * k + 1));
		}
		for (int i = 0; i < 64; i++)
			for (int k = 0; k < 32; k++)
				matrix[i][k] = (float) Math.cos(Math.PI / 64 * (16 + i) * (2 * k + 1));
		for (int i = 0; i <= 256; i++)
		{
			synthesisWindow[i] = windowValues[i] / 65536.0F * ((i & 64) != 0 ? -1 : 1);
			if (i > 0 && i < 256)
				synthesisWindow[512 - i] = windowValues[i] / 65536.0F * ((512 - i & 64) != 0 ? -1 : 1);
		}
	}

	public Imdct(PlayerApplet player)
	{
		subbandValues = player.player.decoder.subbandValues;
		convertBuffer = player.player.convertBuffer;
	}

	/**
	 * Replaces the 18 spectral values of one subband by its next 18 time samples: the 36-point
	 * IMDCT (three 12-point ones for type 2) windowed for the block type, plus the second half
	 * of the previous transform, whose own second half is kept in overlap.
	 */
	public final void inverseTransform(int type, int subband, int channel)
	{
		float[] values = subbandValues[channel][subband];
		float[] previous = overlap[channel][subband];
		if (type == 2)
		{
			for (int i = 0; i < 36; i++)
				transformed[i] = 0;
			for (int window = 0; window < 3; window++)
				for (int i = 0; i < 12; i++)
				{
					float sum = 0;
					for (int k = 0; k < 6; k++)
						sum += values[window * 6 + k] * shortCos[i][k];
					transformed[6 + 6 * window + i] += sum * windows[2][i];
				}
		}
		else
		{
			for (int i = 0; i < 36; i++)
			{
				float sum = 0;
				for (int k = 0; k < 18; k++)
					sum += values[k] * longCos[i][k];
				transformed[i] = sum * windows[type][i];
			}
		}
		for (int i = 0; i < 18; i++)
		{
			values[i] = transformed[i] + previous[i];
			previous[i] = transformed[i + 18];
		}
	}

	/**
	 * Synthesizes time slot sample of all 32 subbands into 32 output samples of convertBuffer.
	 */
	public final void synthesize(int channel, int sample)
	{
		float[] v = fifo[channel];
		int start = fifoStart[channel] = fifoStart[channel] - 64 & 1023;
		// Odd subbands have every odd time sample inverted.
		for (int k = 0; k < 32; k++)
			slot[k] = (k & sample & 1) != 0 ? -subbandValues[channel][k][sample] : subbandValues[channel][k][sample];
		for (int i = 0; i < 64; i++)
		{
			float sum = 0;
			for (int k = 0; k < 32; k++)
				sum += matrix[i][k] * slot[k];
			v[start + i] = sum;
		}
		for (int j = 0; j < 32; j++)
		{
			float sum = 0;
			for (int m = 0; m < 512; m += 64)
				sum += v[start + 2 * m + j & 1023] * synthesisWindow[m + j] + v[start + 2 * m + 96 + j & 1023] * synthesisWindow[m + 32 + j];
			int pcm = Math.round(sum * 32768);
			convertBuffer[sample][j] = (short) (pcm > 32767 ? 32767 : pcm < -32767 ? -32767 : pcm);
		}
	}
}
