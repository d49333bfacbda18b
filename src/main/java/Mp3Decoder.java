/*
 * Decodes an MPEG audio Layer III byte stream on its own thread, frame by frame, into subband
 * values that the IMDCT then transforms and synthesizes. run() builds the bit reader, the Huffman
 * spectrum decoder and the IMDCT, then alternates readFrameHeader() and decodeGranules() until an
 * exception such as end of file ends the loop. For each granule, decodeGranules() locates the main
 * data in the bit reader's 4096-byte ring, reads scalefactors, has SpectrumDecoder decode the
 * Huffman spectrum, and dequantizes rawSamples into subbandValues through dequantizeBlock() or
 * dequantizeJointStereo(). It then runs alias reduction and passes each subband to the IMDCT.
 * These steps share instance fields (scalefactors, maskValues, rawSamples, subbandValues,
 * subbandLimit, longBands, shortBands), so they must run in this order within a granule. Only
 * streams whose header channel mode is 3 get past readFrameHeader().
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Top-level decoder for MPEG audio Layer III streams, running on its own thread.
 *
 * < Pipeline Overview >
 * Each frame holds one granule (MPEG-2) or two granules (MPEG-1) of 576 spectral lines per channel.
 *
 * For each granule:
 *   1. readScalefactorBits()   - scalefactor values per channel
 *   2. Huffman decoding        - quantized sample amplitudes, handled by SpectrumDecoder
 *   3. dequantizeBlock() / dequantizeJointStereo() - apply global gain, scalefactors and stereo processing
 *   4. applyAliasReduction()   - butterfly rotations across the 32 subband boundaries
 *   5. imdct                   - block type selection and transform of each subband
 */
public final class Mp3Decoder extends Thread
{
	/** Compressed byte stream input (MP3 file). */
	public InputStream input;

	/** Player used for logging and progress reporting. */
	public PlayerApplet player;

	/** True until the first frame header has been read. */
	public boolean firstFrame;

	/** Number of channels decoded per granule: 1 for mono, 2 otherwise. */
	public int channelCount;

	/** Dequantized spectral values: [channel][subband][sample]. */
	public float[][][] subbandValues;

	/**
	 * Copy of the IMDCT overlap for the subbands at or above subbandLimit, taken before that overlap is cleared.
	 * Indexed as [subband][sample].
	 */
	public float[][] overlap;

	/** Per channel, the number of subbands that get a block type for the IMDCT. */
	public int[] subbandLimit;

	/**
	 * Created in run() over input. decodeGranules() treats its window array as a 4096-byte ring,
	 * masking positions with 4095, reads scalefactor bits from windowBitPos and appends each
	 * frame's main data with fillWindow().
	 */
	public BitReader bitstream;
	/**
	 * Created in run() on the same BitReader, so Huffman decoding continues from the bit position
	 * readScalefactorBits() leaves behind. Its static sampleCounts is read here as the per-channel
	 * count of lines to dequantize before the rest of the granule is zeroed.
	 */
	public SpectrumDecoder spectrumDecoder;
	/**
	 * Created in run(). decodeGranules() calls inverseTransform() per subband and synthesize() per
	 * sample index, and copies and clears its per-channel overlap for the subbands at or above
	 * subbandLimit.
	 */
	public Imdct imdct;

	/** Quantized spectral values per channel: [channel][line]. */
	public int[][] rawSamples;

	/** Long-block band boundary table for the current MPEG version and sample rate. */
	public int[] longBands;
	/** Short-block band boundary table for the current MPEG version and sample rate. */
	public int[] shortBands;

	/** MPEG-1 bit widths of the lower scalefactor bands, indexed by scalefac_compress (0-15). */
	public static final byte[] scalefactorBits1 = {0, 0, 0, 0, 3, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};

	/** MPEG-1 bit widths of the upper scalefactor bands, indexed by scalefac_compress (0-15). */
	public static final byte[] scalefactorBits2 = {0, 1, 2, 3, 0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 2, 3};

	/** Short-block scalefactors: [granule][channel][band (0-12)][window (0-2)]. */
	public int[][][][] shortScalefactors;

	/** Long-block scalefactors: [granule][channel][band (0-22)]. */
	public int[][][] scalefactors;

	/** Intensity stereo ratio table index from the scalefac_compress LSB (0 or 1). */
	public int ratioTableIndex;

	/** Per-band all-ones scalefactor values, marking positions without intensity coding. */
	public int[] maskValues;

	/** MPEG-1 intensity stereo ratios for positions 0-6. */
	public static final float[] intensityRatios = {
		1.0F, 0.7886751F, 0.6339746F, 0.5F, 0.36602542F, 0.21132487F, 0.0F};

	/**
	 * MPEG-2 intensity stereo scale factors.
	 * Indexed by [ratio table][position].
	 */
	public static float[][] intensityTable = {
		{1.0F, 0.840896F, 0.707107F, 0.594604F, 0.5F, 0.420448F,
			0.353553F, 0.297302F, 0.25F, 0.210224F,
			0.176777F, 0.148651F, 0.125F, 0.105112F,
			0.0883883F, 0.0743254F},
		{1.0F, 0.707107F, 0.5F, 0.353553F, 0.25F,
			0.176777F, 0.125F, 0.0883883F, 0.0625F,
			0.0441942F, 0.03125F, 0.0220971F, 0.015625F,
			0.0110485F, 0.0078125F, 0.00552427F}
	};

	/**
	 * MPEG-2 number of scalefactor bands per partition.
	 * Indexed as [intensity coded right channel][scalefac_compress range][block type][partition],
	 * block type: 0=long, 1=pure short, 2=mixed.
	 */
	public static final char[][][][] sfbPartitionTable = {
		{
			{
				{6, 5, 5, 5},
				{9, 9, 9, 9},
				{6, 9, 9, 9}
			},
			{
				{6, 5, 7, 3},
				{9, 9, 12, 6},
				{6, 9, 12, 6}
			},
			{
				{11, 10, 0, 0},
				{18, 18, 0, 0},
				{15, 18, 0, 0}
			}
		},
		{
			{
				{7, 7, 7, 0},
				{12, 12, 12, 0},
				{6, 15, 12, 0}
			},
			{
				{6, 6, 6, 3},
				{12, 9, 9, 6},
				{6, 12, 9, 6}
			},
			{
				{8, 8, 5, 0},
				{15, 12, 9, 0},
				{6, 18, 9, 0},
			}
		}
	};

	/** Alias reduction butterfly coefficients: cos component cs[0..7]. */
	public static final float[] aliasCs = {
		0.8574929F, 0.881742F, 0.94962865F, 0.9833146F,
		0.9955178F, 0.9991606F, 0.9998992F, 0.99999315F
	};

	/** Alias reduction butterfly coefficients: sin component ca[0..7]. */
	public static final float[] aliasCa = {
		-0.51449573F, -0.47173196F, -0.31337744F, -0.1819132F,
		-0.09457419F, -0.040965583F, -0.014198569F, -0.0036999746F
	};

	/**
	 * Preemphasis values per long-block band, added to the scalefactor when preflag is set.
	 */
	public static final int[] pretab = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 3, 2, 0};

	/** Positive exponent power table: 2^(n/4) for n = 0-3. */
	public static final float[] powerTable = {
		1.0F, 1.1892071F, 1.4142135F, 1.6817929F
	};

	/** Negative exponent power table: 2^(-n/4) for n = 0-3. */
	public static final float[] powerTableNeg = {
		1.0F, 0.8408964F, 0.70710677F, 0.59460354F
	};

	/** Table of |x|^(4/3) for quantized values 0-8191. */
	public static float[] pow43Table;

	/**
	 * Short-block reorder tables.
	 * Indexed as [mpegVersion][samplingIndex][line] → output position.
	 */
	public static final short[][][] reorderTables = {
		{ // MPEG-2
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
				48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
				60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71,
				72, 73, 74, 75, 76, 77, 90, 91, 78, 79, 80, 81,
				82, 83, 96, 97, 84, 85, 86, 87, 88, 89, 102, 103,
				92, 93, 94, 95, 108, 109, 110, 111, 112, 113, 98, 99,
				100, 101, 114, 115, 116, 117, 118, 119, 104, 105, 106, 107,
				120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131,
				144, 145, 146, 147, 148, 149, 162, 163, 132, 133, 134, 135,
				136, 137, 150, 151, 152, 153, 154, 155, 168, 169, 138, 139,
				140, 141, 142, 143, 156, 157, 158, 159, 160, 161, 174, 175,
				164, 165, 166, 167, 180, 181, 182, 183, 184, 185, 198, 199,
				200, 201, 202, 203, 216, 217, 170, 171, 172, 173, 186, 187,
				188, 189, 190, 191, 204, 205, 206, 207, 208, 209, 222, 223,
				176, 177, 178, 179, 192, 193, 194, 195, 196, 197, 210, 211,
				212, 213, 214, 215, 228, 229, 218, 219, 220, 221, 234, 235,
				236, 237, 238, 239, 252, 253, 254, 255, 256, 257, 270, 271,
				272, 273, 274, 275, 288, 289, 290, 291, 224, 225, 226, 227,
				240, 241, 242, 243, 244, 245, 258, 259, 260, 261, 262, 263,
				276, 277, 278, 279, 280, 281, 294, 295, 296, 297, 230, 231,
				232, 233, 246, 247, 248, 249, 250, 251, 264, 265, 266, 267,
				268, 269, 282, 283, 284, 285, 286, 287, 300, 301, 302, 303,
				292, 293, 306, 307, 308, 309, 310, 311, 324, 325, 326, 327,
				328, 329, 342, 343, 344, 345, 346, 347, 360, 361, 362, 363,
				364, 365, 378, 379, 380, 381, 382, 383, 298, 299, 312, 313,
				314, 315, 316, 317, 330, 331, 332, 333, 334, 335, 348, 349,
				350, 351, 352, 353, 366, 367, 368, 369, 370, 371, 384, 385,
				386, 387, 388, 389, 304, 305, 318, 319, 320, 321, 322, 323,
				336, 337, 338, 339, 340, 341, 354, 355, 356, 357, 358, 359,
				372, 373, 374, 375, 376, 377, 390, 391, 392, 393, 394, 395,
				396, 397, 398, 399, 400, 401, 414, 415, 416, 417, 418, 419,
				432, 433, 434, 435, 436, 437, 450, 451, 452, 453, 454, 455,
				468, 469, 470, 471, 472, 473, 486, 487, 488, 489, 490, 491,
				504, 505, 506, 507, 508, 509, 402, 403, 404, 405, 406, 407,
				420, 421, 422, 423, 424, 425, 438, 439, 440, 441, 442, 443,
				456, 457, 458, 459, 460, 461, 474, 475, 476, 477, 478, 479,
				492, 493, 494, 495, 496, 497, 510, 511, 512, 513, 514, 515,
				408, 409, 410, 411, 412, 413, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527,
				540, 541, 542, 543, 544, 545, 558, 559, 560, 561, 562, 563,
				528, 529, 530, 531, 532, 533, 546, 547, 548, 549, 550, 551,
				564, 565, 566, 567, 568, 569, 534, 535, 536, 537, 538, 539,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			},
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
				48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
				72, 73, 60, 61, 62, 63, 64, 65, 78, 79, 66, 67,
				68, 69, 70, 71, 84, 85, 74, 75, 76, 77, 90, 91,
				92, 93, 94, 95, 80, 81, 82, 83, 96, 97, 98, 99,
				100, 101, 86, 87, 88, 89, 102, 103, 104, 105, 106, 107,
				108, 109, 110, 111, 112, 113, 126, 127, 128, 129, 130, 131,
				114, 115, 116, 117, 118, 119, 132, 133, 134, 135, 136, 137,
				120, 121, 122, 123, 124, 125, 138, 139, 140, 141, 142, 143,
				144, 145, 146, 147, 148, 149, 162, 163, 164, 165, 166, 167,
				180, 181, 150, 151, 152, 153, 154, 155, 168, 169, 170, 171,
				172, 173, 186, 187, 156, 157, 158, 159, 160, 161, 174, 175,
				176, 177, 178, 179, 192, 193, 182, 183, 184, 185, 198, 199,
				200, 201, 202, 203, 216, 217, 218, 219, 220, 221, 234, 235,
				188, 189, 190, 191, 204, 205, 206, 207, 208, 209, 222, 223,
				224, 225, 226, 227, 240, 241, 194, 195, 196, 197, 210, 211,
				212, 213, 214, 215, 228, 229, 230, 231, 232, 233, 246, 247,
				236, 237, 238, 239, 252, 253, 254, 255, 256, 257, 270, 271,
				272, 273, 274, 275, 288, 289, 290, 291, 292, 293, 306, 307,
				242, 243, 244, 245, 258, 259, 260, 261, 262, 263, 276, 277,
				278, 279, 280, 281, 294, 295, 296, 297, 298, 299, 312, 313,
				248, 249, 250, 251, 264, 265, 266, 267, 268, 269, 282, 283,
				284, 285, 286, 287, 300, 301, 302, 303, 304, 305, 318, 319,
				308, 309, 310, 311, 324, 325, 326, 327, 328, 329, 342, 343,
				344, 345, 346, 347, 360, 361, 362, 363, 364, 365, 378, 379,
				380, 381, 382, 383, 396, 397, 398, 399, 314, 315, 316, 317,
				330, 331, 332, 333, 334, 335, 348, 349, 350, 351, 352, 353,
				366, 367, 368, 369, 370, 371, 384, 385, 386, 387, 388, 389,
				402, 403, 404, 405, 320, 321, 322, 323, 336, 337, 338, 339,
				340, 341, 354, 355, 356, 357, 358, 359, 372, 373, 374, 375,
				376, 377, 390, 391, 392, 393, 394, 395, 408, 409, 410, 411,
				400, 401, 414, 415, 416, 417, 418, 419, 432, 433, 434, 435,
				436, 437, 450, 451, 452, 453, 454, 455, 468, 469, 470, 471,
				472, 473, 486, 487, 488, 489, 490, 491, 504, 505, 506, 507,
				508, 509, 522, 523, 524, 525, 526, 527, 406, 407, 420, 421,
				422, 423, 424, 425, 438, 439, 440, 441, 442, 443, 456, 457,
				458, 459, 460, 461, 474, 475, 476, 477, 478, 479, 492, 493,
				494, 495, 496, 497, 510, 511, 512, 513, 514, 515, 528, 529,
				530, 531, 532, 533, 412, 413, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 534, 535, 536, 537, 538, 539,
				540, 541, 542, 543, 544, 545, 558, 559, 560, 561, 562, 563,
				546, 547, 548, 549, 550, 551, 564, 565, 566, 567, 568, 569,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			},
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
				48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
				72, 73, 60, 61, 62, 63, 64, 65, 78, 79, 66, 67,
				68, 69, 70, 71, 84, 85, 74, 75, 76, 77, 90, 91,
				92, 93, 94, 95, 80, 81, 82, 83, 96, 97, 98, 99,
				100, 101, 86, 87, 88, 89, 102, 103, 104, 105, 106, 107,
				108, 109, 110, 111, 112, 113, 126, 127, 128, 129, 130, 131,
				114, 115, 116, 117, 118, 119, 132, 133, 134, 135, 136, 137,
				120, 121, 122, 123, 124, 125, 138, 139, 140, 141, 142, 143,
				144, 145, 146, 147, 148, 149, 162, 163, 164, 165, 166, 167,
				180, 181, 150, 151, 152, 153, 154, 155, 168, 169, 170, 171,
				172, 173, 186, 187, 156, 157, 158, 159, 160, 161, 174, 175,
				176, 177, 178, 179, 192, 193, 182, 183, 184, 185, 198, 199,
				200, 201, 202, 203, 216, 217, 218, 219, 220, 221, 234, 235,
				188, 189, 190, 191, 204, 205, 206, 207, 208, 209, 222, 223,
				224, 225, 226, 227, 240, 241, 194, 195, 196, 197, 210, 211,
				212, 213, 214, 215, 228, 229, 230, 231, 232, 233, 246, 247,
				236, 237, 238, 239, 252, 253, 254, 255, 256, 257, 270, 271,
				272, 273, 274, 275, 288, 289, 290, 291, 292, 293, 306, 307,
				242, 243, 244, 245, 258, 259, 260, 261, 262, 263, 276, 277,
				278, 279, 280, 281, 294, 295, 296, 297, 298, 299, 312, 313,
				248, 249, 250, 251, 264, 265, 266, 267, 268, 269, 282, 283,
				284, 285, 286, 287, 300, 301, 302, 303, 304, 305, 318, 319,
				308, 309, 310, 311, 324, 325, 326, 327, 328, 329, 342, 343,
				344, 345, 346, 347, 360, 361, 362, 363, 364, 365, 378, 379,
				380, 381, 382, 383, 396, 397, 314, 315, 316, 317, 330, 331,
				332, 333, 334, 335, 348, 349, 350, 351, 352, 353, 366, 367,
				368, 369, 370, 371, 384, 385, 386, 387, 388, 389, 402, 403,
				320, 321, 322, 323, 336, 337, 338, 339, 340, 341, 354, 355,
				356, 357, 358, 359, 372, 373, 374, 375, 376, 377, 390, 391,
				392, 393, 394, 395, 408, 409, 398, 399, 400, 401, 414, 415,
				416, 417, 418, 419, 432, 433, 434, 435, 436, 437, 450, 451,
				452, 453, 454, 455, 468, 469, 470, 471, 472, 473, 486, 487,
				488, 489, 490, 491, 504, 505, 506, 507, 508, 509, 404, 405,
				406, 407, 420, 421, 422, 423, 424, 425, 438, 439, 440, 441,
				442, 443, 456, 457, 458, 459, 460, 461, 474, 475, 476, 477,
				478, 479, 492, 493, 494, 495, 496, 497, 510, 511, 512, 513,
				514, 515, 410, 411, 412, 413, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527,
				540, 541, 542, 543, 544, 545, 558, 559, 560, 561, 562, 563,
				528, 529, 530, 531, 532, 533, 546, 547, 548, 549, 550, 551,
				564, 565, 566, 567, 568, 569, 534, 535, 536, 537, 538, 539,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			}
		},
		{ // MPEG-1
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 42, 43, 44, 45, 48, 49, 50, 51,
				40, 41, 54, 55, 56, 57, 46, 47, 60, 61, 62, 63,
				52, 53, 66, 67, 68, 69, 58, 59, 72, 73, 74, 75,
				76, 77, 64, 65, 78, 79, 80, 81, 82, 83, 70, 71,
				84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
				108, 109, 110, 111, 96, 97, 98, 99, 100, 101, 114, 115,
				116, 117, 102, 103, 104, 105, 106, 107, 120, 121, 122, 123,
				112, 113, 126, 127, 128, 129, 130, 131, 144, 145, 146, 147,
				118, 119, 132, 133, 134, 135, 136, 137, 150, 151, 152, 153,
				124, 125, 138, 139, 140, 141, 142, 143, 156, 157, 158, 159,
				148, 149, 162, 163, 164, 165, 166, 167, 180, 181, 182, 183,
				184, 185, 154, 155, 168, 169, 170, 171, 172, 173, 186, 187,
				188, 189, 190, 191, 160, 161, 174, 175, 176, 177, 178, 179,
				192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203,
				216, 217, 218, 219, 220, 221, 234, 235, 236, 237, 238, 239,
				204, 205, 206, 207, 208, 209, 222, 223, 224, 225, 226, 227,
				240, 241, 242, 243, 244, 245, 210, 211, 212, 213, 214, 215,
				228, 229, 230, 231, 232, 233, 246, 247, 248, 249, 250, 251,
				252, 253, 254, 255, 256, 257, 270, 271, 272, 273, 274, 275,
				288, 289, 290, 291, 292, 293, 306, 307, 308, 309, 258, 259,
				260, 261, 262, 263, 276, 277, 278, 279, 280, 281, 294, 295,
				296, 297, 298, 299, 312, 313, 314, 315, 264, 265, 266, 267,
				268, 269, 282, 283, 284, 285, 286, 287, 300, 301, 302, 303,
				304, 305, 318, 319, 320, 321, 310, 311, 324, 325, 326, 327,
				328, 329, 342, 343, 344, 345, 346, 347, 360, 361, 362, 363,
				364, 365, 378, 379, 380, 381, 382, 383, 396, 397, 398, 399,
				316, 317, 330, 331, 332, 333, 334, 335, 348, 349, 350, 351,
				352, 353, 366, 367, 368, 369, 370, 371, 384, 385, 386, 387,
				388, 389, 402, 403, 404, 405, 322, 323, 336, 337, 338, 339,
				340, 341, 354, 355, 356, 357, 358, 359, 372, 373, 374, 375,
				376, 377, 390, 391, 392, 393, 394, 395, 408, 409, 410, 411,
				400, 401, 414, 415, 416, 417, 418, 419, 432, 433, 434, 435,
				436, 437, 450, 451, 452, 453, 454, 455, 468, 469, 470, 471,
				472, 473, 486, 487, 488, 489, 490, 491, 504, 505, 506, 507,
				508, 509, 522, 523, 524, 525, 526, 527, 540, 541, 542, 543,
				544, 545, 558, 559, 560, 561, 562, 563, 406, 407, 420, 421,
				422, 423, 424, 425, 438, 439, 440, 441, 442, 443, 456, 457,
				458, 459, 460, 461, 474, 475, 476, 477, 478, 479, 492, 493,
				494, 495, 496, 497, 510, 511, 512, 513, 514, 515, 528, 529,
				530, 531, 532, 533, 546, 547, 548, 549, 550, 551, 564, 565,
				566, 567, 568, 569, 412, 413, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 534, 535, 536, 537, 538, 539,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			},
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 42, 43, 44, 45, 48, 49, 50, 51,
				40, 41, 54, 55, 56, 57, 46, 47, 60, 61, 62, 63,
				52, 53, 66, 67, 68, 69, 58, 59, 72, 73, 74, 75,
				64, 65, 78, 79, 80, 81, 70, 71, 84, 85, 86, 87,
				76, 77, 90, 91, 92, 93, 94, 95, 108, 109, 82, 83,
				96, 97, 98, 99, 100, 101, 114, 115, 88, 89, 102, 103,
				104, 105, 106, 107, 120, 121, 110, 111, 112, 113, 126, 127,
				128, 129, 130, 131, 144, 145, 116, 117, 118, 119, 132, 133,
				134, 135, 136, 137, 150, 151, 122, 123, 124, 125, 138, 139,
				140, 141, 142, 143, 156, 157, 146, 147, 148, 149, 162, 163,
				164, 165, 166, 167, 180, 181, 182, 183, 152, 153, 154, 155,
				168, 169, 170, 171, 172, 173, 186, 187, 188, 189, 158, 159,
				160, 161, 174, 175, 176, 177, 178, 179, 192, 193, 194, 195,
				184, 185, 198, 199, 200, 201, 202, 203, 216, 217, 218, 219,
				220, 221, 234, 235, 190, 191, 204, 205, 206, 207, 208, 209,
				222, 223, 224, 225, 226, 227, 240, 241, 196, 197, 210, 211,
				212, 213, 214, 215, 228, 229, 230, 231, 232, 233, 246, 247,
				236, 237, 238, 239, 252, 253, 254, 255, 256, 257, 270, 271,
				272, 273, 274, 275, 288, 289, 290, 291, 242, 243, 244, 245,
				258, 259, 260, 261, 262, 263, 276, 277, 278, 279, 280, 281,
				294, 295, 296, 297, 248, 249, 250, 251, 264, 265, 266, 267,
				268, 269, 282, 283, 284, 285, 286, 287, 300, 301, 302, 303,
				292, 293, 306, 307, 308, 309, 310, 311, 324, 325, 326, 327,
				328, 329, 342, 343, 344, 345, 346, 347, 360, 361, 362, 363,
				364, 365, 298, 299, 312, 313, 314, 315, 316, 317, 330, 331,
				332, 333, 334, 335, 348, 349, 350, 351, 352, 353, 366, 367,
				368, 369, 370, 371, 304, 305, 318, 319, 320, 321, 322, 323,
				336, 337, 338, 339, 340, 341, 354, 355, 356, 357, 358, 359,
				372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383,
				396, 397, 398, 399, 400, 401, 414, 415, 416, 417, 418, 419,
				432, 433, 434, 435, 436, 437, 450, 451, 452, 453, 454, 455,
				468, 469, 470, 471, 472, 473, 486, 487, 488, 489, 490, 491,
				504, 505, 506, 507, 508, 509, 522, 523, 524, 525, 526, 527,
				540, 541, 542, 543, 544, 545, 558, 559, 560, 561, 562, 563,
				384, 385, 386, 387, 388, 389, 402, 403, 404, 405, 406, 407,
				420, 421, 422, 423, 424, 425, 438, 439, 440, 441, 442, 443,
				456, 457, 458, 459, 460, 461, 474, 475, 476, 477, 478, 479,
				492, 493, 494, 495, 496, 497, 510, 511, 512, 513, 514, 515,
				528, 529, 530, 531, 532, 533, 546, 547, 548, 549, 550, 551,
				564, 565, 566, 567, 568, 569, 390, 391, 392, 393, 394, 395,
				408, 409, 410, 411, 412, 413, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 534, 535, 536, 537, 538, 539,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			},
			{
				0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15,
				4, 5, 18, 19, 10, 11, 24, 25, 16, 17, 30, 31,
				20, 21, 22, 23, 26, 27, 28, 29, 32, 33, 34, 35,
				36, 37, 38, 39, 42, 43, 44, 45, 48, 49, 50, 51,
				40, 41, 54, 55, 56, 57, 46, 47, 60, 61, 62, 63,
				52, 53, 66, 67, 68, 69, 58, 59, 72, 73, 74, 75,
				76, 77, 64, 65, 78, 79, 80, 81, 82, 83, 70, 71,
				84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
				108, 109, 110, 111, 112, 113, 96, 97, 98, 99, 100, 101,
				114, 115, 116, 117, 118, 119, 102, 103, 104, 105, 106, 107,
				120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131,
				144, 145, 146, 147, 148, 149, 162, 163, 164, 165, 132, 133,
				134, 135, 136, 137, 150, 151, 152, 153, 154, 155, 168, 169,
				170, 171, 138, 139, 140, 141, 142, 143, 156, 157, 158, 159,
				160, 161, 174, 175, 176, 177, 166, 167, 180, 181, 182, 183,
				184, 185, 198, 199, 200, 201, 202, 203, 216, 217, 218, 219,
				220, 221, 172, 173, 186, 187, 188, 189, 190, 191, 204, 205,
				206, 207, 208, 209, 222, 223, 224, 225, 226, 227, 178, 179,
				192, 193, 194, 195, 196, 197, 210, 211, 212, 213, 214, 215,
				228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239,
				252, 253, 254, 255, 256, 257, 270, 271, 272, 273, 274, 275,
				288, 289, 290, 291, 292, 293, 306, 307, 240, 241, 242, 243,
				244, 245, 258, 259, 260, 261, 262, 263, 276, 277, 278, 279,
				280, 281, 294, 295, 296, 297, 298, 299, 312, 313, 246, 247,
				248, 249, 250, 251, 264, 265, 266, 267, 268, 269, 282, 283,
				284, 285, 286, 287, 300, 301, 302, 303, 304, 305, 318, 319,
				308, 309, 310, 311, 324, 325, 326, 327, 328, 329, 342, 343,
				344, 345, 346, 347, 360, 361, 362, 363, 364, 365, 378, 379,
				380, 381, 382, 383, 396, 397, 398, 399, 400, 401, 314, 315,
				316, 317, 330, 331, 332, 333, 334, 335, 348, 349, 350, 351,
				352, 353, 366, 367, 368, 369, 370, 371, 384, 385, 386, 387,
				388, 389, 402, 403, 404, 405, 406, 407, 320, 321, 322, 323,
				336, 337, 338, 339, 340, 341, 354, 355, 356, 357, 358, 359,
				372, 373, 374, 375, 376, 377, 390, 391, 392, 393, 394, 395,
				408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419,
				432, 433, 434, 435, 436, 437, 450, 451, 452, 453, 454, 455,
				468, 469, 470, 471, 472, 473, 486, 487, 488, 489, 490, 491,
				504, 505, 506, 507, 508, 509, 522, 523, 524, 525, 526, 527,
				420, 421, 422, 423, 424, 425, 438, 439, 440, 441, 442, 443,
				456, 457, 458, 459, 460, 461, 474, 475, 476, 477, 478, 479,
				492, 493, 494, 495, 496, 497, 510, 511, 512, 513, 514, 515,
				528, 529, 530, 531, 532, 533, 426, 427, 428, 429, 430, 431,
				444, 445, 446, 447, 448, 449, 462, 463, 464, 465, 466, 467,
				480, 481, 482, 483, 484, 485, 498, 499, 500, 501, 502, 503,
				516, 517, 518, 519, 520, 521, 534, 535, 536, 537, 538, 539,
				540, 541, 542, 543, 544, 545, 558, 559, 560, 561, 562, 563,
				546, 547, 548, 549, 550, 551, 564, 565, 566, 567, 568, 569,
				552, 553, 554, 555, 556, 557, 570, 571, 572, 573, 574, 575
			}
		}
	};

	/** Long-block band boundary table: [mpegVersion][samplingIndex]. */
	public static final int[][][] longBandTable = new int[][][] {
		{ // MPEG-2
			{5, 11, 17, 23, 29, 35, 43, 53, 65, 79, 95, 115, 139, 167, 199, 237, 283, 335, 395, 463, 521, 575},
			{5, 11, 17, 23, 29, 35, 43, 53, 65, 79, 95, 113, 135, 161, 193, 231, 277, 331, 393, 463, 539, 575},
			{5, 11, 17, 23, 29, 35, 43, 53, 65, 79, 95, 115, 139, 167, 199, 237, 283, 335, 395, 463, 521, 575}
		},
		{ // MPEG-1
			{3, 7, 11, 15, 19, 23, 29, 35, 43, 51, 61, 73, 89, 109, 133, 161, 195, 237, 287, 341, 417, 575},
			{3, 7, 11, 15, 19, 23, 29, 35, 41, 49, 59, 71, 87, 105, 127, 155, 189, 229, 275, 329, 383, 575},
			{3, 7, 11, 15, 19, 23, 29, 35, 43, 53, 65, 81, 101, 125, 155, 193, 239, 295, 363, 447, 549, 575}
		}
	};

	/** Short-block band boundary table: [mpegVersion][samplingIndex]. */
	public static final int[][][] shortBandTable = new int[][][] {
		{ // MPEG-2
			{3, 7, 11, 17, 23, 31, 41, 55, 73, 99, 131, 173, 191},
			{3, 7, 11, 17, 25, 35, 47, 61, 79, 103, 135, 179, 191},
			{3, 7, 11, 17, 25, 35, 47, 61, 79, 103, 133, 173, 191}
		},
		{ // MPEG-1
			{3, 7, 11, 15, 21, 29, 39, 51, 65, 83, 105, 135, 191},
			{3, 7, 11, 15, 21, 27, 37, 49, 63, 79, 99, 125, 191},
			{3, 7, 11, 15, 21, 29, 41, 57, 77, 103, 137, 179, 191}
		}
	};

	/** MPEG-2 scalefactor bit count per partition: [partition: 1-4]. */
	public int[] bitsPerPartition;

	/** MPEG-2 band count per partition: [partition: 1-4]. */
	public int[] partitionCounts;

	/** Subblock gains per channel: [channel: 0-1]. */
	public int[] subblockGains;

	/** Temporary scalefactor values per channel: [channel: 0-1]. */
	public int[] scalefactorValues;

	/** Intensity stereo boundaries per short window, in spectral-line units. */
	public int[] boundaries;

	/** Per-channel gains used during joint-stereo dequantization. */
	public float[] gains;

	/** Side information of the current frame. */
	public SideInfoReader sideInfo;

	/**
	 * Fills the 8192-entry |x|^(4/3) table.
	 */
	static {
		// 8192 entries cover quantized magnitudes 0-8191; scaleSample() falls back to Math.pow for
		// anything larger.
		pow43Table = new float[8192];
		// The float 1/3 is widened to double. i^4 stays exact in a double for every i below 8192,
		// and its cube root gives i^(4/3), e.g. i = 8: 8^4 = 4096, cube root about 16.
		float exponent = 0.33333334F;
		for (int i = 0; i < 8192; i++) {
			pow43Table[i] = (float) Math.pow(Math.pow(i, 4.0), exponent);
		}
	}

	/**
	 * Initializes the decoder and allocates all per-channel/granule buffers.
	 * The input stream is provided separately via decodeStream().
	 *
	 * @param player the player used for logging and playback reporting.
	 */
	public Mp3Decoder(PlayerApplet player) {
		// Stays true until readFrameHeader() has parsed the first header; within this class only
		// readFrameHeader() reads or writes it.
		firstFrame = true;
		this.player = player;
		subbandValues = new float[2][32][18];
		// Has no channel index, so each channel processed in decodeGranules() overwrites the copy
		// left by the previous one.
		overlap = new float[32][18];
		subbandLimit = new int[2];
		// Laid out as [granule][channel][band]. For MPEG-1 long blocks slot 21 is set to 0, so the
		// last band gets no scalefactor attenuation.
		scalefactors = new int[2][2][23];
		// For MPEG-1 short blocks band 12 of each window is zeroed, so the top short band uses
		// only global and subblock gain.
		shortScalefactors = new int[2][2][13][3];
		// Holds 578 lines per channel, two more than the 576 of a granule; computeBoundaries()
		// caps its scan at length - 1 = 577.
		rawSamples = new int[2][578];
		// Has 21 slots. Long bands use indices 0-20 and short bands are stored at band + 6, so
		// short bands up to 14 fit.
		maskValues = new int[21];
		subblockGains = new int[2];
		scalefactorValues = new int[2];
		// Holds one intensity stereo start line per short window. computeBoundaries() resets all
		// three to -1 and then fills them.
		boundaries = new int[3];
		// Holds the left and right gains of the current band. It is shared with
		// applyIntensityStereo() and applyIntensityStereoShort(), which read it for every line.
		gains = new float[2];
		// One SideInfoReader is reused for every frame; decodeGranules() refills it before any
		// granule is decoded.
		sideInfo = new SideInfoReader();
	}

	/**
	 * Thread entry point. Creates the BitReader, SpectrumDecoder and Imdct and runs
	 * the frame decoding loop.
	 *
	 * < Frame Decoding Loop >
	 * readFrameHeader() reads one MPEG frame header.
	 * decodeGranules() then decodes the granules of that frame.
	 * This repeats until an exception ends the loop, e.g. EOFException at the end of the file.
	 *
	 * ThreadDeath is caught so that the thread ends quietly.
	 */
	public final void run() {
		// The outer try covers both setup and decoding, so a ThreadDeath raised anywhere inside
		// ends run() with a plain return.
		try {
			// input must already have been set by decodeStream() before start(), because it is
			// read only here.
			bitstream = new BitReader(input);
			spectrumDecoder = new SpectrumDecoder(bitstream, player);
			// One header object is reused and overwritten for every frame.
			MpegFrameHeader h = new MpegFrameHeader();
			imdct = new Imdct(player);
			// setPriority and setName act on this thread itself, since run() executes on it after
			// start().
			setPriority(MAX_PRIORITY);
			setName("MP3-mixer");
			// Index 0 of both arrays is never used, because readScalefactorBits() addresses
			// partitions 1 to 4. They are allocated here and not in the constructor, so
			// scalefactor reading requires run() to have started.
			bitsPerPartition = new int[5];
			partitionCounts = new int[5];
			// Counts frames whose header was read. readFrameHeader() uses the value 1 to trigger
			// the ring wrap copy, and decodeGranules() uses the count for the early buffering
			// check and for waitForBuffer().
			int frameIndex = 0;
			try {
				// readFrameHeader() either returns 0 or throws, so this loop ends only through an
				// exception.
				while (readFrameHeader(h, frameIndex) == 0) {
					decodeGranules(h, frameIndex);
					frameIndex++;
				}
			}
			catch (EOFException e) {
				// EOFException and UnsupportedEncodingException are IOException subclasses, so
				// their catches must stay ahead of the IOException catch or Java rejects the code.
				player.log("End of file reached");
			}
			catch (UnsupportedEncodingException e) {
				player.log("Invalid header: " + e);
			}
			catch (ResourceException e) {
				// Raised by readFrameHeader() for any channel mode other than 3.
				player.log("Stereo not supported");
			}
			catch (IOException e) {
				// Any other I/O failure prints a stack trace and ends the thread.
				e.printStackTrace();
			}
		}
		catch (ThreadDeath e) {
			return;
		}
	}

	/**
	 * Sets the input stream and starts the decoder thread.
	 *
	 * @param inputstream the raw MP3 byte stream.
	 */
	public final void decodeStream(InputStream inputstream) {
		// Assign input before start(), because the new thread reads it when it creates its
		// BitReader. A second call throws IllegalThreadStateException, since a Java thread can be
		// started only once.
		this.input = inputstream;
		start();
	}


	/**
	 * Parses the next MPEG frame header.
	 *
	 * On the second frame (frameIndex == 1) the first 4 bytes of the ring buffer are copied
	 * to positions 4096-4099 behind its end, so reads past the end continue with the start.
	 *
	 * @throws ResourceException if the stream is not mono
	 */
	public final int readFrameHeader(MpegFrameHeader h, int frameIndex) throws IOException, ResourceException {
		// The copy runs once, at the second header. Bytes 0-3 are copied into the four slots past
		// index 4095 as they stand at that moment.
		if (frameIndex == 1) {
			for (int j = 0; j < 4; j++)
				bitstream.window[j + 4096] = bitstream.window[j];
		}
		// Fills h with this frame's header fields, replacing the previous frame's values.
		h.readHeader(bitstream);

		if (firstFrame == true) {
			firstFrame = false;
		}

		// Channel mode 3 is the only mode accepted; any other value ends decoding through the
		// ResourceException catch in run().
		if (h.channelMode != 3) {
			throw new ResourceException();
		}
		// Always 0 on success, which is the value run()'s loop tests for.
		return 0;
	}

	/**
	 * Reads scalefactor values from the bitstream for one granule and channel.
	 *
	 * < MPEG-1 vs MPEG-2 >
	 * MPEG-1: scalefac_compress indexes scalefactorBits1/Bits2 for the bit widths,
	 * and scfsi lets granule 1 reuse the scalefactors of granule 0.
	 * MPEG-2: scalefac_compress selects up to 4 partitions with their own bit widths;
	 * the partition sizes come from sfbPartitionTable.
	 *
	 * < Intensity Stereo >
	 * For MPEG-2 the all-ones value of each band's bit width is kept in maskValues;
	 * dequantizeJointStereo() treats that value as "no intensity position".
	 *
	 * @return total number of scalefactor bits read
	 */
	private final int readScalefactorBits(SideInfoReader sideInfo, MpegFrameHeader header, int
	                                               granule, int channel) {
		// Counts the bits consumed from the ring and is returned so that
		// SpectrumDecoder.readSpectrum() receives the scalefactor part length. Bands copied
		// through scfsi add nothing to it.
		int bitsRead = 0;
		// mpegVersion 1 is MPEG-1; every other value takes this MPEG-2 path. That path always uses
		// granule slot 0 of sideInfo, scalefactors and shortScalefactors, since an MPEG-2 frame
		// has one granule.
		if (header.mpegVersion != 1) {
			int intensityRight;
			int compressRange;
			// The right channel counts as intensity coded only with mode extension 1 or 3 and
			// channel 1. Every other case splits scalefac_compress into up to four widths using
			// the non-intensity ranges below.
			if ((header.modeExtension != 1 && header.modeExtension != 3) || channel != 1) {
				intensityRight = 0;
				// Range 0, e.g. 300: 300 >> 4 = 18 gives 18 / 5 = 3 and 18 % 5 = 3, then (300 %
				// 16) >> 2 = 3 and 300 % 4 = 0. The widths are 3, 3, 3, 0, with no preemphasis.
				if (sideInfo.scalefacCompress[0][channel] < 400) {
					bitsPerPartition[1] = (sideInfo.scalefacCompress[0][channel] >> 4) / 5;
					bitsPerPartition[2] = (sideInfo.scalefacCompress[0][channel] >> 4) % 5;
					bitsPerPartition[3] = (sideInfo.scalefacCompress[0][channel] % 16) >> 2;
					bitsPerPartition[4] = sideInfo.scalefacCompress[0][channel] % 4;
					sideInfo.preflag[0][channel] = 0;
					compressRange = 0;
				} else if(sideInfo.scalefacCompress[0][channel] >= 400 && sideInfo.scalefacCompress[0][channel] < 500) {
					bitsPerPartition[1] = ((sideInfo.scalefacCompress[0][channel] - 400) >> 2) / 5;
					bitsPerPartition[2] = ((sideInfo.scalefacCompress[0][channel] - 400) >> 2) % 5;
					bitsPerPartition[3] = (sideInfo.scalefacCompress[0][channel] - 400) % 4;
					bitsPerPartition[4] = 0;
					sideInfo.preflag[0][channel] = 0;
					compressRange = 1;
				}
				else
				{
					// Range 2, e.g. 505: 5 / 3 = 1 and 5 % 3 = 2 give widths 1, 2, 0, 0. Only this
					// range sets preflag, so getBandGain() also applies pretab to these bands.
					bitsPerPartition[1] = (sideInfo.scalefacCompress[0][channel] - 500) / 3;
					bitsPerPartition[2] = (sideInfo.scalefacCompress[0][channel] - 500) % 3;
					bitsPerPartition[3] = 0;
					bitsPerPartition[4] = 0;
					sideInfo.preflag[0][channel] = 1;
					compressRange = 2;
				}
			} else {
				// The intensity ranges work on half of scalefac_compress. The lowest bit of
				// channel 1's value selects the row of intensityTable.
				int halfCompress = sideInfo.scalefacCompress[0][channel] >> 1;
				ratioTableIndex = sideInfo.scalefacCompress[0][1] & 1;
				intensityRight = 1;
				// Range 0, e.g. halfCompress 100: 100 / 36 = 2, (100 % 36) / 6 = 28 / 6 = 4 and
				// 100 % 6 = 4. The widths are 2, 4, 4, 0.
				if (halfCompress < 180) {
					bitsPerPartition[1] = halfCompress / 36;
					bitsPerPartition[2] = (halfCompress % 36) / 6;
					bitsPerPartition[3] = halfCompress % 6;
					bitsPerPartition[4] = 0;
					sideInfo.preflag[0][channel] = 0;
					compressRange = 0;
				} else if(halfCompress >= 180 && halfCompress < 244) {
					bitsPerPartition[1] = ((halfCompress - 180) % 64) >> 4;
					bitsPerPartition[2] = ((halfCompress - 180) % 16) >> 2;
					bitsPerPartition[3] = ((halfCompress - 180) % 4);
					bitsPerPartition[4] = 0;
					sideInfo.preflag[0][channel] = 0;
					compressRange = 1;
				}
				else
				{
					// Range 2, e.g. halfCompress 250: the offset 6 gives 6 / 3 = 2 and 6 % 3 = 0.
					// Unlike non-intensity range 2, preflag stays 0 here.
					bitsPerPartition[1] = (halfCompress - 244) / 3;
					bitsPerPartition[2] = (halfCompress - 244) % 3;
					bitsPerPartition[3] = 0;
					bitsPerPartition[4] = 0;
					sideInfo.preflag[0][channel] = 0;
					compressRange = 2;
				}
			}
			// Selects the block type column of sfbPartitionTable: 0 long, 1 pure short, 2 mixed.
			// Only block type 2 with window switching on counts as short.
			int type = 0;
			if(sideInfo.windowSwitching[0][channel] != 0 && sideInfo.blockType[0][channel] == 2)
			{
				if(sideInfo.mixedBlock[0][channel] != 0)
				{
					type = 2;
				}
				else
				{
					type = 1;
				}
			}
			// partitionCounts[1..4] now holds how many scalefactor values each partition
			// contributes for this channel. For short blocks, three of those values make up one
			// band, one per window.
			for(int partition = 1; partition <= 4; partition++)
				partitionCounts[partition] = sfbPartitionTable[intensityRight][compressRange][type][partition - 1];

			// The condition holds exactly when window switching is on and the block type is 2;
			// long, start and stop blocks take the else branch.
			if(sideInfo.windowSwitching[0][channel] != 0 && (sideInfo.windowSwitching[0][channel] == 0 || sideInfo.blockType[0][channel] == 2))
			{
				if(sideInfo.blockType[0][channel] == 2)
				{
					if(sideInfo.mixedBlock[0][channel] == 0)
					{
						int band = 0;
						for(int partition = 1; partition <= 4; partition++)
						{
							// Steps by 3 because each band reads three window values. A count of 9
							// yields 3 bands, so the row 9, 9, 9, 9 fills short bands 0-11.
							for(int i = 0; i < partitionCounts[partition]; i += 3)
							{
								shortScalefactors[0][channel][band][0] = bitstream.readWindowBits(bitsPerPartition[partition]);
								shortScalefactors[0][channel][band][1] = bitstream.readWindowBits(bitsPerPartition[partition]);
								shortScalefactors[0][channel][band][2] = bitstream.readWindowBits(bitsPerPartition[partition]);
								bitsRead += 3 * bitsPerPartition[partition];
								// Short bands keep their all-ones value at band + 6 in maskValues;
								// in this branch it is recorded only from channel 0's widths.
								if(channel == 0)
									maskValues[band + 6] = (1 << bitsPerPartition[partition]) - 1;
								band++;
							}

						}

					} else
					{
						int band = 0;
						for(int count = 0; count < 6; count++)
						{
							// The long part of a mixed block takes its first six scalefactors with
							// partition 1's width.
							scalefactors[0][channel][band] = bitstream.readWindowBits(bitsPerPartition[1]);
							bitsRead += bitsPerPartition[1];
							if(channel != 0)
								maskValues[band] = (1 << bitsPerPartition[1]) - 1;
							band++;
						}

						// The six long values are taken out of partition 1's count. For example,
						// the mixed row 6, 9, 9, 9 leaves 0 there, so short bands start at 3 and
						// partitions 2-4 give 3 bands each, bands 3-11.
						partitionCounts[1] = partitionCounts[1] - 6;
						int shortBand = 3;
						for(int partition = 1; partition <= 4; partition++)
						{
							for(int i = 0; i < partitionCounts[partition]; i += 3)
							{
								shortScalefactors[0][channel][shortBand][0] = bitstream.readWindowBits(bitsPerPartition[partition]);
								shortScalefactors[0][channel][shortBand][1] = bitstream.readWindowBits(bitsPerPartition[partition]);
								shortScalefactors[0][channel][shortBand][2] = bitstream.readWindowBits(bitsPerPartition[partition]);
								bitsRead += 3 * bitsPerPartition[partition];
								if(channel != 0)
									maskValues[shortBand + 6] = (1 << bitsPerPartition[partition]) - 1;
								shortBand++;
							}

						}

					}
				}
			} else
			{
				// Long blocks read one value per band. For example, the row 6, 5, 5, 5 fills bands
				// 0-20, each partition's width applying in turn.
				int band = 0;
				for(int partition = 1; partition <= 4; partition++)
				{
					for(int i = 0; i < partitionCounts[partition]; i++)
					{
						scalefactors[0][channel][band] = bitstream.readWindowBits(bitsPerPartition[partition]);
						bitsRead += bitsPerPartition[partition];
						if(channel == 0)
							maskValues[band] = (1 << bitsPerPartition[partition]) - 1;
						band++;
					}

				}

			}
			return bitsRead;
		}
		// MPEG-1 widths come straight from the two tables. For example, scalefac_compress 4 gives
		// slen1 = 3 and slen2 = 0, so the upper bands read no bits and become 0.
		int slen1 = scalefactorBits1[sideInfo.scalefacCompress[granule][channel]];
		int slen2 = scalefactorBits2[sideInfo.scalefacCompress[granule][channel]];
		// A short band reads one value per window, so it costs three times the width.
		int shortBits1 = slen1 * 3;
		int shortBits2 = slen2 * 3;
		if(sideInfo.windowSwitching[granule][channel] != 0 && sideInfo.blockType[granule][channel] == 2)
		{
			if(sideInfo.mixedBlock[granule][channel] != 0)
			{
				// Mixed blocks read long bands 0-7 with slen1, then short bands 3-11. Short bands
				// 0-2 are not read and keep whatever values the arrays already held.
				for(int band = 0; band < 8; band++)
				{
					scalefactors[granule][channel][band] = bitstream.readWindowBits(slen1);
					bitsRead += slen1;
				}

				int band;
				for(band = 3; band < 6; band++)
				{
					for(int window = 0; window < 3; window++)
						shortScalefactors[granule][channel][band][window] = bitstream.readWindowBits(slen1);

					bitsRead += shortBits1;
				}

				for(; band < 12; band++)
				{
					for(int window = 0; window < 3; window++)
						shortScalefactors[granule][channel][band][window] = bitstream.readWindowBits(slen2);

					bitsRead += shortBits2;
				}

			} else
			{
				int band;
				// Pure short blocks read bands 0-5 with slen1 and bands 6-11 with slen2, three
				// windows each. For example, slen1 = 2 and slen2 = 2 consume 6 * 6 + 6 * 6 = 72
				// bits.
				for(band = 0; band < 6; band++)
				{
					for(int window = 0; window < 3; window++)
						shortScalefactors[granule][channel][band][window] = bitstream.readWindowBits(slen1);

					bitsRead += shortBits1;
				}

				for(; band < 12; band++)
				{
					for(int window = 0; window < 3; window++)
						shortScalefactors[granule][channel][band][window] = bitstream.readWindowBits(slen2);

					bitsRead += shortBits2;
				}

			}
			// Short band 12 has no transmitted scalefactor; zeroing it keeps an earlier granule's
			// values out of the top band.
			for(int window = 0; window < 3; window++)
				shortScalefactors[granule][channel][12][window] = 0;

			return bitsRead;
		}
		// In granule 1, a set scfsi flag copies one band group from granule 0 and reads no bits,
		// while granule 0 always reads all four groups. Bands 0-5 and 6-10 use slen1; bands 11-15
		// and 16-20 use slen2.
		if(sideInfo.scfsi[channel][0] != 0 && granule != 0)
		{
			for(int band = 0; band < 6; band++)
				scalefactors[1][channel][band] = scalefactors[0][channel][band];

		} else
		{
			for(int band = 0; band < 6; band++)
			{
				scalefactors[granule][channel][band] = bitstream.readWindowBits(slen1);
				bitsRead += slen1;
			}

		}
		if(sideInfo.scfsi[channel][1] != 0 && granule != 0)
		{
			for(int band = 6; band < 11; band++)
				scalefactors[1][channel][band] = scalefactors[0][channel][band];

		} else
		{
			for(int band = 6; band < 11; band++)
			{
				scalefactors[granule][channel][band] = bitstream.readWindowBits(slen1);
				bitsRead += slen1;
			}

		}
		if(sideInfo.scfsi[channel][2] != 0 && granule != 0)
		{
			for(int band = 11; band < 16; band++)
				scalefactors[1][channel][band] = scalefactors[0][channel][band];

		} else
		{
			for(int band = 11; band < 16; band++)
			{
				scalefactors[granule][channel][band] = bitstream.readWindowBits(slen2);
				bitsRead += slen2;
			}

		}
		if(sideInfo.scfsi[channel][3] != 0 && granule != 0)
		{
			for(int band = 16; band < 21; band++)
				scalefactors[1][channel][band] = scalefactors[0][channel][band];

		} else
		{
			for(int band = 16; band < 21; band++)
			{
				scalefactors[granule][channel][band] = bitstream.readWindowBits(slen2);
				bitsRead += slen2;
			}

		}
		// Band 21 has no transmitted scalefactor. Dequantization reaches it after the last listed
		// boundary and needs a defined 0 there.
		scalefactors[granule][channel][21] = 0;
		return bitsRead;
	}

	/**
	 * Converts quantized integers to float spectral values for one granule and channel.
	 *
	 * < Short-Block Reordering >
	 * For short blocks, reorderTables maps each decoded line to its output position.
	 *
	 * < Mixed Block Handling >
	 * For mixed blocks, the first 36 lines use long-block gains,
	 * while lines from 36 onward use 3-window short-block gains with reordering.
	 */
	private final void dequantizeBlock(int granule, int channel, SideInfoReader sideInfo, MpegFrameHeader
	                                                                           mpegHeader) {
		int globalGain = sideInfo.globalGain[granule][channel];
		int scalefacScale = sideInfo.scalefacScale[granule][channel];
		int samplingIndex = mpegHeader.samplingIndex;
		// Plain dequantization never narrows the IMDCT range, so all 32 subbands get a block type
		// in decodeGranules().
		subbandLimit[1] = 32;
		subbandLimit[0] = 32;
		if(sideInfo.windowSwitching[granule][channel] != 0 && sideInfo.blockType[granule][channel] == 2) {
			if (sideInfo.mixedBlock[granule][channel] != 0) {
				// Prints to standard output once for every mixed-block granule.
				System.out.println("Mixed!");
				// The long part of a mixed block ignores preflag.
				int preflag = 0;
				int scalefactor = scalefactors[granule][channel][0];
				int line = 0;
				int band = 0;
				float gain = getBandGain(band, globalGain, scalefacScale, scalefactor, preflag);
				while (line < 36) {
					subbandValues[channel][line / 18][line % 18] = scaleSample(rawSamples[channel][line], gain);
					if (line == longBands[band]) {
						band++;
						int nextScalefactor = scalefactors[granule][channel][band];
						gain = getBandGain(band, globalGain, scalefacScale, nextScalefactor, preflag);
					}
					line++;
				}
				// Short bands resume at band 3. The first width is band 3's per-window size; each
				// later width comes from the band index the loop has just advanced to.
				int shortBand = 3;
				for (int width = shortBands[3] - shortBands[2]; line < SpectrumDecoder.sampleCounts[channel]; width = shortBands[shortBand] - shortBands[shortBand - 1]) {
					for (int window = 0; window < 3; window++) {
						int shortScalefactor = shortScalefactors[granule][channel][shortBand][window];
						// Each window gets its own gain from its subblock gain and scalefactor.
						// Lines arrive window by window within each band and are written to the
						// position reorderTables gives.
						float shortGain = getShortBandGain(globalGain, sideInfo.subblockGain[granule][channel][window], scalefacScale, shortScalefactor);
						for (int k = 0; k < width; k++) {
							int position = reorderTables[mpegHeader.mpegVersion][samplingIndex][line];
							subbandValues[channel][position / 18][position % 18] = scaleSample(rawSamples[channel][line], shortGain);
							line++;
						}
					}
					shortBand++;
					// The clamp at 12 keeps the band index inside shortScalefactors and
					// shortBands; any further windows reuse band 12's width and scalefactors.
					if (shortBand > 12)
						shortBand = 12;
				}
				// Lines past the decoded count are zeroed at their reordered positions, clearing
				// values left from the previous granule.
				for (; line < 576; line++) {
					int position = reorderTables[mpegHeader.mpegVersion][samplingIndex][line];
					subbandValues[channel][position / 18][position % 18] = 0.0F;
				}

				return;
			}
			int shortBand = 0;
			int line = 0;
			for (int width = shortBands[0] + 1; line < SpectrumDecoder.sampleCounts[channel]; width = shortBands[shortBand] - shortBands[shortBand - 1]) {
				for (int window = 0; window < 3; window++) {
					int shortScalefactor = shortScalefactors[granule][channel][shortBand][window];
					float shortGain = getShortBandGain(globalGain, sideInfo.subblockGain[granule][channel][window], scalefacScale, shortScalefactor);
					for (int k = 0; k < width; k++) {
						int position = reorderTables[mpegHeader.mpegVersion][samplingIndex][line];
						int sb = position / 18;
						int sample = position % 18;
						subbandValues[channel][sb][sample] = scaleSample(rawSamples[channel][line], shortGain);
						line++;
					}
				}
				shortBand++;
				if (shortBand > 12)
					shortBand = 12;
			}
			for (; line < 576; line++) {
				int position = reorderTables[mpegHeader.mpegVersion][samplingIndex][line];
				int sb = position / 18;
				int sample = position % 18;
				subbandValues[channel][sb][sample] = 0.0F;
			}
		} else {
			// Long, start and stop blocks: every line is in natural order, the gain is recomputed
			// at each band boundary, and preflag applies.
			int preflag = sideInfo.preflag[granule][channel];
			int scalefactor = scalefactors[granule][channel][0];
			int band = 0;
			int line = 0;
			float gain = getBandGain(band, globalGain, scalefacScale, scalefactor, preflag);
			for (; line < SpectrumDecoder.sampleCounts[channel]; line++) {
				subbandValues[channel][line / 18][line % 18] = scaleSample(rawSamples[channel][line], gain);
				// An exception in the boundary step, such as a band index past the end of
				// longBands, is swallowed and the current gain stays in use.
				try {
					if (line == longBands[band]) {
						band++;
						int nextScalefactor = scalefactors[granule][channel][band];
						gain = getBandGain(band, globalGain, scalefacScale, nextScalefactor, preflag);
					}
				} catch (Exception e) {
				}
			}
			int start = line % 18;
			for (int sb = line / 18; sb < 32; sb++) {
				for (int sample = start; sample < 18; sample++) {
					subbandValues[channel][sb][sample] = 0.0F;
				}
				start = 0;
			}
		}
	}
	/**
	 * Computes the per-band gain for a long block.
	 *
	 * < Gain Formula >
	 * exponent = globalGain - 210 - (scalefactor << shift)
	 *   shift = 1 (scalefacScale=0) or 2 (scalefacScale=1)
	 *   with preflag set, the preemphasis value of the band is subtracted as well
	 * gain = 2^(exponent / 4)
	 *
	 * Negative exponents use the reciprocal table.
	 */
	private static float getBandGain(int band, int globalGain, int scalefacScale, int scalefactor, int preflag) {
		int shift;
		if (scalefacScale != 0)
			shift = 2;
		else
			shift = 1;
		// scalefac_scale sets the scalefactor's weight: shift 1 multiplies it by 2, shift 2 by 4.
		// For example, globalGain 200, scalefactor 1 and shift 1 give 200 - 210 - 2 = -12.
		int exponent = globalGain - 210 - (scalefactor << shift);
		// Preemphasis is scaled by the same shift, so band 17 (pretab 3) with shift 1 lowers the
		// exponent by a further 6.
		if (preflag != 0)
			exponent -= pretab[band] << shift;
		// Exponents below -127 give a gain of 0, silencing the band.
		if (exponent < -127)
			return 0.0F;
		// Splits the quarter power into two parts: exponent & 3 picks 2^(n/4) from the table and
		// exponent >> 2 gives the whole power of two. For example, 6 gives powerTable[2] * 2 =
		// 2.83 = 2^1.5, -12 gives powerTableNeg[0] / 8 = 0.125, and -5 gives 0.8409 / 2 = 0.42 =
		// 2^-1.25.
		if (exponent >= 0)
			return powerTable[exponent & 3] * (1 << (exponent >> 2));
		else
			return powerTableNeg[-exponent & 3] / (1 << (-exponent >> 2));
	}

	/**
	 * Computes the gain for one window of a short block.
	 * The subblock gain is subtracted from the global gain as 8 * subblockGain.
	 */
	private static float getShortBandGain(int globalGain, int subblockGain, int scalefacScale, int scalefactor) {
		// Each unit of subblock gain counts 8 exponent steps, a factor of 1/4. For example,
		// globalGain 210, subblockGain 1 and scalefactor 0 give -8, so the gain is 1 / 4 = 0.25.
		// No preemphasis applies to short blocks.
		int base = globalGain - 210 - (subblockGain << 3);
		int exponent;
		if (scalefacScale != 0)
			exponent = base - (scalefactor << 2);
		else
			exponent = base - (scalefactor << 1);
		// The same cutoff and quarter-power split as getBandGain().
		if (exponent < -127)
			return 0.0F;
		if (exponent >= 0)
			return powerTable[exponent & 3] * (1 << (exponent >> 2));
		else
			return powerTableNeg[-exponent & 3] / (1 << (-exponent >> 2));
	}

	/**
	 * Converts a single signed quantized integer to a float spectral value.
	 *
	 * x = sign * |quantized|^(4/3) * gain, using the pow43 lookup table.
	 */
	public static final float scaleSample(int quantized, float gain) {
		// Zero returns at once, without a table lookup.
		if(quantized == 0)
			return 0.0F;
		// Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative.
		long magnitude = Math.abs((long) quantized);
		float value;
		// For example, quantized -8 with gain 0.5: pow43Table[8] = 16, so the result is -8.0.
		// Magnitudes of 8192 and above fall back to Math.pow.
		if(magnitude < pow43Table.length)
			value = pow43Table[(int) magnitude];
		else
			value = (float) Math.pow(magnitude, 4.0 / 3.0);
		if(quantized > 0)
			return value * gain;
		else
			return -value * gain;
	}

	/**
	 * Dequantizes a joint-stereo granule (intensity stereo and/or MS stereo).
	 *
	 * computeBoundaries() finds where intensity coding of the right channel starts.
	 * Below that boundary both channels are dequantized normally; above it the
	 * right channel's scalefactor gives the intensity position, unless it is an
	 * illegal position (7 for MPEG-1, the band's all-ones value for MPEG-2).
	 * 65261 marks "no intensity position".
	 */
	private final void dequantizeJointStereo(int granule, SideInfoReader sideInfo, MpegFrameHeader mpegHeader) {

		int samplingIndex = mpegHeader.samplingIndex;
		int mpegVersion = mpegHeader.mpegVersion;
		int globalGains[] = sideInfo.globalGain[granule];
		int scalefacScales[] = sideInfo.scalefacScale[granule];
		// The block type is taken from channel 0 only; each branch then writes both channels for
		// every line.
		if(sideInfo.windowSwitching[granule][0] != 0 && sideInfo.blockType[granule][0] == 2)
		{
			if(sideInfo.mixedBlock[granule][0] != 0)
			{
				// A fresh zero array, so the long part of a mixed block ignores preflag for both
				// channels.
				int preflag[] = new int[2];
				// Fills boundaries with the line where intensity coding starts in each window, and
				// returns whether mid/side decoding applies.
				int msStereo = computeBoundaries(boundaries, granule, sideInfo, mpegHeader);
				int longBandIndex = 0;
				int lineIndex = 0;
				for(int channel = 0; channel < 2; channel++)
				{
					scalefactorValues[channel] = scalefactors[granule][channel][0];
					gains[channel] = getBandGain(0, globalGains[channel], scalefacScales[channel], scalefactorValues[channel], preflag[channel]);
				}

				for(; lineIndex < 36; lineIndex++)
				{
					int rightChannelIntensity;
					// Lines below the first window's boundary are decoded normally. From the
					// boundary on, the right channel's scalefactor for the current band serves as
					// the intensity position.
					if(lineIndex < boundaries[0])
					{
						rightChannelIntensity = 65261;
					} else
					{
						rightChannelIntensity = scalefactorValues[1];
						if(mpegVersion == 1)
							if(rightChannelIntensity == 7)
								rightChannelIntensity = 65261;
							else
							if(rightChannelIntensity == maskValues[longBandIndex])
								rightChannelIntensity = 65261;
					}
					// Writes both channels for this line in natural order, into subband 0 or 1.
					applyIntensityStereo(lineIndex, gains, msStereo, rightChannelIntensity, mpegHeader);
					// At each long band's last line, both channels' scalefactors and gains are
					// refreshed for the next band.
					if(lineIndex == longBands[longBandIndex])
					{
						longBandIndex++;
						for(int channel = 0; channel < 2; channel++)
						{
							scalefactorValues[channel] = scalefactors[granule][channel][longBandIndex];
							gains[channel] = getBandGain(longBandIndex, globalGains[channel], scalefacScales[channel], scalefactorValues[channel], preflag[channel]);
						}

					}
				}

				// Short part of the mixed block, from short band 3, in the same band and window
				// order as dequantizeBlock().
				int shortBand = 3;
				int shortBandSize;
				// Runs until both channels' decoded lines are covered, using the larger of the two
				// counts.
				for(shortBandSize = shortBands[3] - shortBands[2]; lineIndex < Math.max(SpectrumDecoder.sampleCounts[0], SpectrumDecoder.sampleCounts[1]); shortBandSize = shortBands[shortBand] - shortBands[shortBand - 1])
				{
					for(int subblock = 0; subblock < 3; subblock++)
					{
						subblockGains[0] = sideInfo.subblockGain[granule][0][subblock];
						subblockGains[1] = sideInfo.subblockGain[granule][1][subblock];
						scalefactorValues[0] = shortScalefactors[granule][0][shortBand][subblock];
						scalefactorValues[1] = shortScalefactors[granule][1][shortBand][subblock];
						int intensity;
						// A short band that ends below its window's boundary is decoded normally
						// with both gains. Otherwise only the left gain is refreshed, since the
						// intensity formulas in applyIntensityStereoShort() scale only the left
						// sample.
						if(shortBands[shortBand] < boundaries[subblock])
						{
							intensity = 65261;
							gains[0] = getShortBandGain(globalGains[0], subblockGains[0], scalefacScales[0], scalefactorValues[0]);
							gains[1] = getShortBandGain(globalGains[1], subblockGains[1], scalefacScales[1], scalefactorValues[1]);
						} else
						{
							intensity = scalefactorValues[1];
							if(mpegVersion == 1)
								if(intensity == 7)
									intensity = 65261;
								else
								if(intensity == maskValues[shortBand + 6])
									intensity = 65261;
							gains[0] = getShortBandGain(globalGains[0], subblockGains[0], scalefacScales[0], scalefactorValues[0]);
						}
						for(int sample = 0; sample < shortBandSize; sample++)
						{
							// Reads the raw value at the sequential line and writes it at the
							// reordered position.
							applyIntensityStereoShort(lineIndex, gains, reorderTables[mpegVersion][samplingIndex][lineIndex], msStereo, intensity, mpegHeader);
							lineIndex++;
						}

					}

					shortBand++;
				}

				for(; lineIndex < 576; lineIndex++)
				{
					int line = reorderTables[mpegVersion][samplingIndex][lineIndex];
					subbandValues[0][0][line] = subbandValues[1][0][line] = 0.0F;
				}

				return;
			}
			// Pure short blocks get the same per-window handling as the mixed short part, starting
			// at band 0 with width shortBands[0] + 1.
			int msStereo = computeBoundaries(boundaries, granule, sideInfo, mpegHeader);
			int shortBand = 0;
			int lineIndex = 0;
			int shortBandSize = shortBands[0] + 1;
			while(lineIndex < Math.max(SpectrumDecoder.sampleCounts[0],SpectrumDecoder.sampleCounts[1]))
			{
				for(int subblock = 0; subblock < 3; subblock++)
				{
					subblockGains[0] = sideInfo.subblockGain[granule][0][subblock];
					subblockGains[1] = sideInfo.subblockGain[granule][1][subblock];
					scalefactorValues[0] = shortScalefactors[granule][0][shortBand][subblock];
					scalefactorValues[1] = shortScalefactors[granule][1][shortBand][subblock];
					int intensity;
					if(shortBands[shortBand] < boundaries[subblock])
					{
						intensity = 65261;
						gains[0] = getShortBandGain(globalGains[0], subblockGains[0], scalefacScales[0], scalefactorValues[0]);
						gains[1] = getShortBandGain(globalGains[1], subblockGains[1], scalefacScales[1], scalefactorValues[1]);
					} else
					{
						intensity = scalefactorValues[1];
						if(mpegVersion == 1)
							if(intensity == 7)
								intensity = 65261;
							else
							if(intensity == maskValues[shortBand + 6])
								intensity = 65261;
						gains[0] = getShortBandGain(globalGains[0], subblockGains[0], scalefacScales[0], scalefactorValues[0]);
					}
					for(int sample = 0; sample < shortBandSize; sample++)
					{
						applyIntensityStereoShort(lineIndex, gains, reorderTables[mpegVersion][samplingIndex][lineIndex], msStereo, intensity, mpegHeader);
						lineIndex++;
					}

				}

				shortBand++;
				shortBandSize = -shortBands[shortBand - 1] + shortBands[shortBand];
			}
			for(; lineIndex < 576; lineIndex++)
			{
				int line = reorderTables[mpegVersion][samplingIndex][lineIndex];
				subbandValues[0][0][line] = subbandValues[1][0][line] = 0.0F;
			}
		} else
		{
			// Long blocks keep each channel's preflag from the side info.
			int preflag[] = sideInfo.preflag[granule];
			int msStereo = computeBoundaries(boundaries, granule, sideInfo, mpegHeader);
			int longBandIndex = 0;
			int line = 0;
			scalefactorValues[0] = scalefactors[granule][0][longBandIndex];
			gains[0] = getBandGain(longBandIndex, globalGains[0], scalefacScales[0], scalefactorValues[0], preflag[0]);
			scalefactorValues[1] = scalefactors[granule][1][longBandIndex];
			gains[1] = getBandGain(longBandIndex, globalGains[1], scalefacScales[1], scalefactorValues[1], preflag[1]);
			// Below boundaries[0], the marker 65261 makes every line use mid/side or plain
			// decoding.
			for(; line < boundaries[0]; line++)
			{
				applyIntensityStereo(line, gains, msStereo, 65261, mpegHeader);
				if(line == longBands[longBandIndex])
				{
					longBandIndex++;
					scalefactorValues[0] = scalefactors[granule][0][longBandIndex];
					gains[0] = getBandGain(longBandIndex, globalGains[0], scalefacScales[0], scalefactorValues[0], preflag[0]);
					scalefactorValues[1] = scalefactors[granule][1][longBandIndex];
					gains[1] = getBandGain(longBandIndex, globalGains[1], scalefacScales[1], scalefactorValues[1], preflag[1]);
				}
			}

			// Above the boundary, the current right-channel scalefactor serves as the intensity
			// position band by band, up to the larger of the two decoded counts.
			for(; line < Math.max(SpectrumDecoder.sampleCounts[0], SpectrumDecoder.sampleCounts[1]); line++)
			{
				int intensity = scalefactorValues[1];
				if(mpegVersion == 1)
					if(intensity == 7)
						intensity = 65261;
					else
					if(intensity == maskValues[longBandIndex])
						intensity = 65261;
				applyIntensityStereo(line, gains, msStereo, intensity, mpegHeader);
				if(line == longBands[longBandIndex])
				{
					// Only the left gain is recomputed here; scalefactorValues[1] becomes the next
					// band's intensity position.
					longBandIndex++;
					scalefactorValues[0] = scalefactors[granule][0][longBandIndex];
					scalefactorValues[1] = scalefactors[granule][1][longBandIndex];
					gains[0] = getBandGain(longBandIndex, globalGains[0], scalefacScales[0], scalefactorValues[0], preflag[0]);
				}
			}

			// Clears the rest of both channels. Setting line to 576 after the first subband makes
			// later subbands start at sample 0, since 576 % 18 is 0.
			for(int sb = line / 18; sb < 32; sb++)
			{
				for(int sample = line % 18; sample < 18; sample++)
					subbandValues[0][sb][sample] = subbandValues[1][sb][sample] = 0.0F;

				line = 576;
			}

		}
	}

	/**
	 * Applies intensity stereo or MS stereo to one long-block line.
	 *
	 * < Intensity Stereo >
	 * MPEG-1 (mpegVersion=1): intensityRatios[pos] gives the ratio r;
	 *   L = s*(1-r), R = s*r, where s is the left-channel sample.
	 * MPEG-2 (mpegVersion=0): intensityTable[ratioTableIndex][...] gives the factor;
	 *   odd positions scale the left channel, even positions the right channel.
	 *
	 * < MS Stereo >
	 * L = (M+S)/sqrt(2), R = (M-S)/sqrt(2)
	 *
	 * @param lineIndex  spectral line index within the 576-line granule
	 * @param gains left and right gain values for this line
	 * @param msStereo  nonzero to apply mid/side decoding
	 * @param rightChannelIntensity  intensity position; 65261 = no intensity coding
	 * @param mpegHeader    header providing the MPEG version
	 */
	public final void applyIntensityStereo(int lineIndex, float[] gains, int msStereo, int rightChannelIntensity, MpegFrameHeader mpegHeader)
	{
		// A line at or beyond 576 writes nothing, so a band loop that overruns the granule leaves
		// subbandValues untouched.
		if(lineIndex >= 576)
			return;
	    int subbandIndex = lineIndex / 18;
	    int sampleIndex = lineIndex % 18;
		// MPEG-1 intensity: only the left sample carries the signal, and the ratio splits it
		// between the channels. Positions outside 0-6 fall through to the later cases.
		if(rightChannelIntensity != 65261 && mpegHeader.mpegVersion == 1
				&& rightChannelIntensity >= 0 && rightChannelIntensity < intensityRatios.length)
		{
			float qScaled = scaleSample(rawSamples[0][lineIndex], gains[0]);
			subbandValues[0][subbandIndex][sampleIndex] = (1.0F - intensityRatios[rightChannelIntensity]) * qScaled;
			subbandValues[1][subbandIndex][sampleIndex] = intensityRatios[rightChannelIntensity] * qScaled;
			return;
		}
		// MPEG-2 intensity with ratioTableIndex 0, e.g. position 3: (3 + 1) >> 1 = 2, so the left
		// channel is scaled by 0.707107 and the right keeps the sample. Position 4 keeps the left
		// and scales the right by entry 2. Positions whose index reaches 16 fall through.
		if(rightChannelIntensity != 65261 && mpegHeader.mpegVersion == 0
				&& rightChannelIntensity >= 0 && (rightChannelIntensity + 1 >> 1) < intensityTable[ratioTableIndex].length)
		{
			float qScaled = scaleSample(rawSamples[0][lineIndex], gains[0]);
			if((rightChannelIntensity & 1) != 0)
			{
				subbandValues[0][subbandIndex][sampleIndex] = intensityTable[ratioTableIndex][rightChannelIntensity + 1 >> 1] * qScaled;
				subbandValues[1][subbandIndex][sampleIndex] = qScaled;
			} else
			{
				subbandValues[0][subbandIndex][sampleIndex] = qScaled;
				subbandValues[1][subbandIndex][sampleIndex] = intensityTable[ratioTableIndex][rightChannelIntensity >> 1] * qScaled;
			}
			return;
		}
		// With no usable intensity position, mid/side decoding reads channel 0 as mid and channel
		// 1 as side, each with its own gain.
		if(msStereo != 0)
		{
			float mid = scaleSample(rawSamples[0][lineIndex], gains[0]);
			float side = scaleSample(rawSamples[1][lineIndex], gains[1]);
			subbandValues[0][subbandIndex][sampleIndex] = (mid + side) * 0.70710677F;
			subbandValues[1][subbandIndex][sampleIndex] = (mid - side) * 0.70710677F;
		} else
		{
			// Neither intensity nor mid/side: each channel is scaled on its own.
			subbandValues[0][subbandIndex][sampleIndex] = scaleSample(rawSamples[0][lineIndex], gains[0]);
			subbandValues[1][subbandIndex][sampleIndex] = scaleSample(rawSamples[1][lineIndex], gains[1]);
		}
	}

	/**
	 * Applies intensity stereo to a single short-block line.
	 * The only difference from applyIntensityStereo() is the extra reorderedLine parameter:
	 * the write position uses the reordered index instead of the sequential one.
	 */
	public final void applyIntensityStereoShort(int lineIndex, float[] gains, int reorderedLine, int msStereo, int rightChannelIntensity, MpegFrameHeader mpegHeader)
	{
		if(lineIndex >= 576)
			return;
		else
		{
			// The output slot comes from reorderedLine and the raw value from lineIndex, so the
			// short-block window order is undone as each value is written.
			int subbandIndex = reorderedLine / 18;
			int sampleIndex = reorderedLine % 18;
			if(rightChannelIntensity != 65261 && mpegHeader.mpegVersion == 1
					&& rightChannelIntensity >= 0 && rightChannelIntensity < intensityRatios.length)
			{
				float qScaled = scaleSample(rawSamples[0][lineIndex], gains[0]);
				subbandValues[0][subbandIndex][sampleIndex] = (1.0F - intensityRatios[rightChannelIntensity]) * qScaled;
				subbandValues[1][subbandIndex][sampleIndex] = intensityRatios[rightChannelIntensity] * qScaled;
				return;
			}
			if(rightChannelIntensity != 65261 && mpegHeader.mpegVersion == 0
					&& rightChannelIntensity >= 0 && (rightChannelIntensity + 1 >> 1) < intensityTable[ratioTableIndex].length)
			{
				float qScaled = scaleSample(rawSamples[0][lineIndex], gains[0]);
				if((rightChannelIntensity & 1) != 0)
				{
					subbandValues[0][subbandIndex][sampleIndex] = intensityTable[ratioTableIndex][rightChannelIntensity + 1 >> 1] * qScaled;
					subbandValues[1][subbandIndex][sampleIndex] = qScaled;
				} else
				{
					subbandValues[0][subbandIndex][sampleIndex] = qScaled;
					subbandValues[1][subbandIndex][sampleIndex] = intensityTable[ratioTableIndex][rightChannelIntensity >> 1] * qScaled;
				}
				return;
			}
			if(msStereo != 0)
			{
				float mid = scaleSample(rawSamples[0][lineIndex], gains[0]);
				float side = scaleSample(rawSamples[1][lineIndex], gains[1]);
				subbandValues[0][subbandIndex][sampleIndex] = (mid + side) * 0.70710677F;
				subbandValues[1][subbandIndex][sampleIndex] = (mid - side) * 0.70710677F;
			} else
			{
				subbandValues[0][subbandIndex][sampleIndex] = scaleSample(rawSamples[0][lineIndex], gains[0]);
				subbandValues[1][subbandIndex][sampleIndex] = scaleSample(rawSamples[1][lineIndex], gains[1]);
				return;
			}
		}
	}

	/**
	 * Finds the intensity stereo boundaries of a joint-stereo granule and sets subbandLimit.
	 *
	 * @param boundaries output array, one boundary per short window
	 * @param sideInfo side information for windowSwitching and blockType
	 * @param mpegHeader header providing the mode extension and MPEG version
	 * @return the mid/side flag for applyIntensityStereo: 0 when the mode extension is 1, else 1
	 */
	private final int computeBoundaries(int boundaries[], int granule, SideInfoReader sideInfo, MpegFrameHeader mpegHeader)
	{
		// -1 means no boundary has been found yet; the intensity search below stops once no window
		// is negative.
		boundaries[2] = boundaries[1] = boundaries[0] = -1;
		subbandLimit[1] = 32;
		subbandLimit[0] = 32;
		int msStereo;
		// Mode extension without intensity stereo: mid/side is set, and intensity coding starts
		// beyond all decoded lines.
		if(mpegHeader.modeExtension != 1 && mpegHeader.modeExtension != 3)
		{
			msStereo = 1;
			// The condition amounts to window switching with block type 2: short blocks use 576,
			// every other block the larger decoded line count.
			if(sideInfo.windowSwitching[granule][0] != 0 && (sideInfo.windowSwitching[granule][0] == 0 || sideInfo.blockType[granule][0] == 2))
			{
				boundaries[2] = boundaries[1] = boundaries[0] = 576;
			} else
			{
				int maxCount = Math.max(SpectrumDecoder.sampleCounts[0], SpectrumDecoder.sampleCounts[1]);
				boundaries[2] = boundaries[1] = boundaries[0] = maxCount;
			}
			if(sideInfo.windowSwitching[granule][0] != 0 && sideInfo.blockType[granule][0] == 2)
			{
				// Short blocks: finds the first short band whose per-window end reaches a third of
				// the decoded lines, then counts subbands at six lines per window. For example,
				// 300 lines give 100; in the first MPEG-1 table band 10 ends at 105, so (105 - 1)
				// / 6 + 1 = 18 subbands.
				int limit = Math.max(SpectrumDecoder.sampleCounts[0], SpectrumDecoder.sampleCounts[1]) / 3;
				int sfb1;
				for(sfb1 = 0; shortBands[sfb1] < limit && sfb1 < 12; sfb1++);
				subbandLimit[0] = subbandLimit[1] = (shortBands[sfb1] - 1) / 6 + 1;
			} else
			{
				// Long blocks: 18 lines per subband, rounded up. For example, boundary 300 gives
				// 299 / 18 + 1 = 17 subbands.
				subbandLimit[0] = subbandLimit[1] = (boundaries[0] - 1) / 18 + 1;
			}
		} else
		{
			// Intensity stereo (mode extension 1 or 3): the boundaries come from where the right
			// channel's spectrum ends.
			if(sideInfo.windowSwitching[granule][0] != 0 && sideInfo.blockType[granule][0] == 2)
			{
				int sfb1;
				// Starts at the first short band whose last interleaved line, 3 * shortBands[sfb]
				// + 2, reaches the right channel's decoded count.
				for(sfb1 = 0; ((3 * shortBands[sfb1]) + 2 < SpectrumDecoder.sampleCounts[1]) && sfb1 < 12; sfb1++);
				// Walks down the bands until every window has a boundary. The walk stops at band
				// 0, and for mixed blocks below band 3, where the long part begins.
				for(; (boundaries[0] < 0 || boundaries[1] < 0 || boundaries[2] < 0) && (sideInfo.mixedBlock[granule][0] == 0 || sfb1 >= 3) && sfb1 != 0; sfb1--)
				{
					for(int w = 0; w < 3; w++)
					{
						int width;
						int line;
						if(sfb1 == 0)
						{
							width = shortBands[0] + 1;
							line = (w + 1) * width - 1;
						} else
						{
							width = shortBands[sfb1] - shortBands[sfb1 - 1];
							// This is the last interleaved line of window w in band sfb1. The band
							// starts after 3 * (shortBands[sfb1 - 1] + 1) lines and each earlier
							// window takes width lines. For example, previous end 3, width 4 and w
							// = 1 give 9 + 2 + 8 = 19.
							line = 3 * shortBands[sfb1 - 1] + 2 + (w + 1) * width;
						}
						if(boundaries[w] < 0)
						{
							// Scans the window's lines from the top down. The first nonzero
							// right-channel sample places the boundary at the start of the next
							// short band.
							for(int k = 0; k < width; k++)
								if(rawSamples[1][line--] != 0)
								{
									boundaries[w] = shortBands[sfb1] + 1;
									break;
								}

						}
					}

				}

				if(sfb1 == 2 && sideInfo.mixedBlock[granule][0] != 0)
					if(boundaries[0] < 0 && boundaries[1] < 0 && boundaries[2] < 0)
					{
						int last;
						for(last = 35; last > 0 && rawSamples[1][last] == 0; last--);
						int band = 0;
						while((longBands[band] < last) && band < 21) band++;
						int bound = longBands[band] + 1;
						boundaries[2] = boundaries[1] = boundaries[0] = bound;
					} else
					{
						for(int w = 0; w < 3; w++)
							if(boundaries[w] < 0)
								boundaries[w] = 36;

					}
				// MPEG-1 uses one boundary for all three windows, the largest one found.
				if(mpegHeader.mpegVersion == 1)
				{
					int maxBound = Math.max(boundaries[0], Math.max(boundaries[1], boundaries[2]));
					boundaries[2] = boundaries[1] = boundaries[0] = maxBound;
				}
				int sfb0;
				// subbandLimit follows the left channel's decoded count, with the same
				// six-lines-per-window rounding as above.
				for(sfb0 = 0; 3 * shortBands[sfb0] + 2 < SpectrumDecoder.sampleCounts[0] && sfb0 < 12; sfb0++);
				subbandLimit[0] = subbandLimit[1] = (shortBands[sfb0] - 1) / 6 + 1;
			} else
			{
				int last;
				// Long blocks: finds the last nonzero right-channel line. The start is capped at
				// 577 so the scan stays inside rawSamples, and with no nonzero line the scan stops
				// at 0.
				for(last = Math.min(SpectrumDecoder.sampleCounts[1], rawSamples[1].length - 1); last > 0 && rawSamples[1][last] == 0; last--);
				int band = 0;
				while((longBands[band] < last) && band < 21) band++;
				int bound = longBands[band] + 1;
				boundaries[2] = boundaries[1] = boundaries[0] = bound;
				// For example, 300 left-channel lines give 299 / 18 + 1 = 17 subbands that get a
				// block type.
				subbandLimit[0] = subbandLimit[1] = (SpectrumDecoder.sampleCounts[0] - 1) / 18 + 1;
			}
			// Mode extension 1 is intensity only; 3 combines intensity with mid/side.
			if(mpegHeader.modeExtension == 1)
				msStereo = 0;
			else
				msStereo = 1;
		}
		return msStereo;
	}

	/**
	 * Applies the alias reduction butterflies between neighbouring subbands of one channel.
	 */
	private final void applyAliasReduction(int ch, int subbands)
	{
		// One set of butterflies per boundary between subbands sb - 1 and sb. A count of 32 covers
		// all 31 boundaries; a count of 2 covers only the boundary between subbands 0 and 1.
		for (int sb = 1; sb < subbands; sb++)
		{
			float[] cur = subbandValues[ch][sb];
			float[] prev = subbandValues[ch][sb - 1];
			// Pairs mirror around the boundary: sample 17 - j of the lower subband with sample j
			// of the upper, for the 8 samples nearest it.
			for (int j = 0; j < 8; j++) {
				// Both originals are read before either write, so each output is computed from
				// unrotated inputs.
				float curValue = cur[j];
				float prevValue = prev[17 - j];

				prev[17 - j] = (prevValue * aliasCs[j]) - (curValue * aliasCa[j]);
				cur[j] = (curValue * aliasCs[j]) + (prevValue * aliasCa[j]);
			}
		}
	}

	/**
	 * Decodes the granules of one frame: reads side info, scalefactors and Huffman spectra,
	 * dequantizes, applies alias reduction (not for short blocks) and runs the IMDCT.
	 *
	 * < Bit Position Adjustment >
	 * Before decoding, bitstream.windowBitPos is set to the start of this frame's main data
	 * within the ring buffer:
	 *   windowBitPos = (windowWritePos - mainDataBegin & 0xFFF) << 3
	 * This follows the main_data_begin back-pointer into data of previous frames.
	 * While the buffer does not yet hold enough earlier data, the frame is only buffered.
	 *
	 * < IMDCT Block Types >
	 * imdct.inverseTransform(type, subband, channel):
	 *   subbands 0-1 get the long part type (0 for mixed blocks),
	 *   subbands 2..subbandLimit-1 get the block type (2 for mixed blocks);
	 *   the IMDCT overlap of the remaining subbands is copied to overlap and cleared.
	 *
	 * @return 0
	 */
	private final int decodeGranules(MpegFrameHeader h, int frameIndex) throws IOException
	{
		int headerAndSideInfoBytes;
		// Bytes of header plus side info: 4 + 17 for MPEG-1 mono, 4 + 32 for MPEG-1 otherwise, 4 +
		// 9 for MPEG-2 mono and 4 + 17 for MPEG-2 otherwise. Subtracting them from the frame
		// length gives the main data length.
		if(h.mpegVersion != 0)
		{
			if(h.channelMode == 3)
			{
				channelCount = 1;
				headerAndSideInfoBytes = 21;
			} else
			{
				channelCount = 2;
				headerAndSideInfoBytes = 36;
			}
		}
		else if(h.channelMode == 3)
		{
			channelCount = 1;
			headerAndSideInfoBytes = 13;
		} else
		{
			channelCount = 2;
			headerAndSideInfoBytes = 21;
		}
		// protectionAbsent 0 means a 16-bit CRC follows the header, adding two bytes.
		if(h.protectionAbsent == 0)
			headerAndSideInfoBytes += 2;
		// Side info must be read before the main data is located, because mainDataBegin comes from
		// it.
		sideInfo.readSideInfo(h, bitstream);
		int bitrate = h.bitrate;
		int frameLength;
		// Frame size in bytes from the bitrate and sample rate. For example, MPEG-1 at bitrate 128
		// and 44100 gives 144000 * 128 / 44100 = 417; MPEG-2 uses half the factor.
		if(h.mpegVersion != 0)
			frameLength = (144000 * bitrate) / h.sampleRate;
		else
			frameLength = (72000 * bitrate) / h.sampleRate;
		// If main_data_begin points back further than the ring holds and the product stays below
		// 960, the frame's main data is only appended. Nothing is decoded, and waitForBuffer() is
		// not called for that frame.
		if(sideInfo.mainDataBegin > bitstream.windowWritePos && (frameIndex * frameLength) < 960)
		{
			bitstream.fillWindow((frameLength + h.padding) - headerAndSideInfoBytes);
			return 0;
		}
		// For example, write position 100 and mainDataBegin 300 give (100 - 300) & 4095 = 3896,
		// which is bit position 31168. Subtraction binds before &. The position is taken before
		// this frame's bytes are appended.
		bitstream.windowBitPos = (bitstream.windowWritePos - sideInfo.mainDataBegin & 4095) << 3;
		// Main data length, e.g. 417 + 0 - 21 = 396 bytes for MPEG-1 mono without CRC.
		bitstream.fillWindow((frameLength + h.padding) - headerAndSideInfoBytes);
		// Band tables are chosen per frame, because the version and sample rate come from each
		// header.
		longBands = longBandTable[h.mpegVersion][h.samplingIndex];
		shortBands = shortBandTable[h.mpegVersion][h.samplingIndex];
		// MPEG-1 frames hold two granules, MPEG-2 frames one.
		for(int granule = 0; granule < (h.mpegVersion != 0 ? 2 : 1); granule++)
		{
			for(int channel = 0; channel < channelCount; channel++)
			{
				// Scalefactors and then the Huffman spectrum are read in turn through the same
				// BitReader, and the scalefactor bit count is passed on to readSpectrum().
				int scalefactorBits = readScalefactorBits(sideInfo, h, granule, channel);
				spectrumDecoder.readSpectrum(sideInfo, granule, channel, scalefactorBits);
			}

			// Channel mode 1 with mode extension 0 is dequantized per channel; other extensions go
			// through the joint-stereo path, which writes both channels.
			if(h.channelMode == 1)
			{
				if(h.channelMode == 1 && h.modeExtension == 0)
				{
					for(int channel = 0; channel < channelCount; channel++)
						dequantizeBlock(granule, channel, sideInfo, h);

				} else
				{
					dequantizeJointStereo(granule, sideInfo, h);
				}
			} else
			{
				for(int channel = 0; channel < channelCount; channel++)
					dequantizeBlock(granule, channel, sideInfo, h);

			}
			// Alias reduction covers every boundary for non-short blocks, only the first boundary
			// for mixed blocks, and none for pure short blocks.
			for(int channel = 0; channel < channelCount; channel++)
			{
				if(sideInfo.windowSwitching[granule][channel] == 0 || sideInfo.blockType[granule][channel] != 2)
					applyAliasReduction(channel, 32);
				else if(sideInfo.mixedBlock[granule][channel] != 0)
					applyAliasReduction(channel, 2);
			}

			for(int channel = 0; channel < channelCount; channel++)
			{
				// Subbands 0 and 1 use the window-switching block type, or type 0 for long blocks
				// and for mixed blocks, whose low part is long.
				int type = 0;
				if(sideInfo.windowSwitching[granule][channel] != 0 && sideInfo.blockType[granule][channel] == 2 && sideInfo.mixedBlock[granule][channel] != 0)
					type = 0;
				else
				if(sideInfo.windowSwitching[granule][channel] == 0)
					type = 0;
				else
					type = sideInfo.blockType[granule][channel];
				int sb;
				for(sb = 0; sb < 2; sb++)
					imdct.inverseTransform(type, sb, channel);

				// For a mixed block, subbands from 2 upward are short, so the type switches to 2.
				if(sideInfo.windowSwitching[granule][channel] != 0 && sideInfo.blockType[granule][channel] == 2 && sideInfo.mixedBlock[granule][channel] != 0)
					type = 2;
				for(sb = 2; sb < subbandLimit[channel]; sb++)
					imdct.inverseTransform(type, sb, channel);

				// Subbands from subbandLimit on are not transformed; their IMDCT overlap is copied
				// into overlap and then cleared.
				for(; sb < 32; sb++)
				{
					for(int fr = 0; fr < 18; fr++)
					{
						overlap[sb][fr] = imdct.overlap[channel][sb][fr];
						imdct.overlap[channel][sb][fr] = 0.0F;
					}
				}

				// synthesize() runs once for each sample index 0-17 of this channel.
				for(int samp = 0; samp < 18; samp++)
					imdct.synthesize(channel, samp);
			}
		}
		// Called once per decoded frame with its index, after all of its granules. Frames that
		// were only buffered return before reaching this call.
		player.player.waitForBuffer(frameIndex);
		return 0;
	}
}
