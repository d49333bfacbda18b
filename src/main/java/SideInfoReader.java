/*
 * Decodes the side information block that follows an MPEG audio frame header into arrays reused
 * across frames. readSideInfo loads the whole block into the BitReader header buffer in one call
 * and then consumes it field by field. Channel mode 3 gives one channel and any other mode gives
 * two. A nonzero mpegVersion adds a second granule, scfsi bits, a 4-bit scalefacCompress and
 * preflag. Arrays are indexed [granule][channel], except scfsi, which is [channel][band].
 */
import java.io.IOException;

public final class SideInfoReader
{
	public int mainDataBegin;
	public int scfsi[][];
	public int part23Length[][];
	public int bigValues[][];
	public int globalGain[][];
	public int scalefacCompress[][];
	public int windowSwitching[][];
	public int blockType[][];
	public int mixedBlock[][];
	public int tableSelect[][][];
	public int subblockGain[][][];
	public int region0Count[][];
	public int region1Count[][];
	public int preflag[][];
	public int scalefacScale[][];
	public int count1TableSelect[][];
	
	public SideInfoReader()
	{
		scfsi = new int[2][4];
		part23Length = new int[2][2];
		bigValues = new int[2][2];
		globalGain = new int[2][2];
		scalefacCompress = new int[2][2];
		windowSwitching = new int[2][2];
		blockType = new int[2][2];
		mixedBlock = new int[2][2];
		tableSelect = new int[2][2][3];
		subblockGain = new int[2][2][3];
		region0Count = new int[2][2];
		region1Count = new int[2][2];
		preflag = new int[2][2];
		scalefacScale = new int[2][2];
		count1TableSelect = new int[2][2];
	}
	
	public final void readSideInfo(MpegFrameHeader frameHeader, BitReader bitReader)
		throws IOException
	{
		int channelCount;
		// channel mode 3 is single channel
		if (frameHeader.channelMode == 3)
		{
			channelCount = 1;
			if (frameHeader.mpegVersion != 0)
			{
				// 17 bytes = 9 + 5 skipped bits + 4 scfsi bits + two 59-bit granules, 136 bits in
				// all.
				bitReader.readHeaderBytes(17);
				mainDataBegin = bitReader.readHeaderBits(9);
				// Skips the remaining bits so the next read starts at the scfsi flags.
				bitReader.readHeaderBits(5);
			}
			else
			{
				// 9 bytes = 8 + 1 skipped bit + one 63-bit granule; here scalefacCompress takes 9
				// bits and preflag is absent.
				bitReader.readHeaderBytes(9);
				mainDataBegin = bitReader.readHeaderBits(8);
				bitReader.readHeaderBits(1);
			}
		}
		else
		{
			channelCount = 2;
			if (frameHeader.mpegVersion != 0)
			{
				// 32 bytes = 9 + 3 skipped bits + 8 scfsi bits + four 59-bit channel granules, 256
				// bits.
				bitReader.readHeaderBytes(32);
				mainDataBegin = bitReader.readHeaderBits(9);
				bitReader.readHeaderBits(3);
			}
			else
			{
				// 17 bytes = 8 + 2 skipped bits + two 63-bit channel granules.
				bitReader.readHeaderBytes(17);
				mainDataBegin = bitReader.readHeaderBits(8);
				bitReader.readHeaderBits(2);
			}
		}
		
		if (frameHeader.mpegVersion != 0)
			for (int channel = 0; channel < channelCount; channel++)
				for (int scfsiBand = 0; scfsiBand < 4; scfsiBand++)
					scfsi[channel][scfsiBand] = bitReader.readHeaderBits(1);
		
		// With mpegVersion 0 only granule 0 is filled.
		for (int granule = 0; granule < (frameHeader.mpegVersion != 0 ? 2 : 1); granule++)
			for (int channel = 0; channel < channelCount; channel++)
			{
				part23Length[granule][channel] = bitReader.readHeaderBits(12);
				bigValues[granule][channel] = bitReader.readHeaderBits(9);
				globalGain[granule][channel] = bitReader.readHeaderBits(8);
				if (frameHeader.mpegVersion != 0)
					scalefacCompress[granule][channel] = bitReader.readHeaderBits(4);
				else
					scalefacCompress[granule][channel] = bitReader.readHeaderBits(9);
				windowSwitching[granule][channel] = bitReader.readHeaderBits(1);
				// Both branches consume 22 bits (2 + 1 + 10 + 9, or 15 + 4 + 3), so every granule
				// entry has the same length and the byte counts above hold.
				if (windowSwitching[granule][channel] != 0)
				{
					blockType[granule][channel] = bitReader.readHeaderBits(2);
					mixedBlock[granule][channel] = bitReader.readHeaderBits(1);
					for (int region = 0; region < 2; region++)
						tableSelect[granule][channel][region] = bitReader.readHeaderBits(5);
					// With window switching only two regions read a table select, so the third is
					// set to 0 rather than kept from an earlier frame.
					tableSelect[granule][channel][2] = 0;
					for (int timeWindow = 0; timeWindow < 3; timeWindow++)
						subblockGain[granule][channel][timeWindow] = bitReader.readHeaderBits(3);
				}
				else
				{
					for (int region = 0; region < 3; region++)
						tableSelect[granule][channel][region] = bitReader.readHeaderBits(5);
					region0Count[granule][channel] = bitReader.readHeaderBits(4);
					region1Count[granule][channel] = bitReader.readHeaderBits(3);
					// Granules without window switching are recorded as block type 0.
					blockType[granule][channel] = 0;
				}
				if (frameHeader.mpegVersion != 0)
					preflag[granule][channel] = bitReader.readHeaderBits(1);
				scalefacScale[granule][channel] = bitReader.readHeaderBits(1);
				count1TableSelect[granule][channel] = bitReader.readHeaderBits(1);
			}
	}
}
