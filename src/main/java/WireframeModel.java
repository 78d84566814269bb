import javax.microedition.lcdui.Graphics;

/**
 * Edge-drawn model built from one of two fixed shapes, with its rotation precomputed into frames
 * indexed by a 0..4096 scale.
 */
public class WireframeModel
{
	public WireframeModel(int modelIndex)
	{
		frameCount = 8;
		steps      = 8;
		
		int[] base = bodyShapes[modelIndex];
		frames       = new int[steps][base.length];
		frontEdges   = frontEdgeTable[modelIndex];
		backEdges    = backEdgeTable[modelIndex];
		// Offsets are shifted by 12 to match the rotated x and y, which carry 12 fractional bits.
		originOffset = (originOffsets[modelIndex])[0] << 12;
		originHeight = (originOffsets[modelIndex])[1] << 12;

		// Build rotation frames for each of the steps
		buildFrames(base, frames, -105);
	}
	
	private void buildFrames(int[] base, int[][] target, int angleRange)
	{
		int totalAngle  = angleRange << 12;

		// For every frame step
		for (int frame = 0; frame < steps; ++frame)
		{
			int[] outFrame = target[frame];
			// Angle of this frame, spread evenly over the whole range
			int cosA = FixedTrig.cosine((totalAngle * frame) / (steps - 1));
			int sinA = FixedTrig.sine((totalAngle * frame) / (steps - 1));
			
			/* For each vertex of this frame */
			for (int p = 0; p < base.length; p += 3)
			{
				int x = base[p + 0];
				int y = base[p + 1];
				int z = base[p + 2];
			
				// Rotates around Z
				outFrame[p + 0] =     x * cosA - y * sinA;
				outFrame[p + 1] =     y * cosA + x * sinA;
				outFrame[p + 2] = z;
			}
		}
	}
	
	public void drawBack(Graphics ctx, Projector proj, boolean useSpecular, int cx, int cy, int rotScale)
	{
		drawEdges(ctx, proj, useSpecular, cx, cy, rotScale, backEdges);
	}
	
	public void drawFront(Graphics ctx, Projector proj, boolean useSpecular, int cx, int cy, int rotScale)
	{
		drawEdges(ctx, proj, useSpecular, cx, cy, rotScale, frontEdges);
	}
	
	private void drawEdges(Graphics ctx, Projector proj, boolean useSpecular, int cx, int cy, int rotScale, int[] edgeList)
	{
		// rotScale runs 0..4096; with steps = 8, 4096 selects frame (4096*7)>>12 = 7, the last
		// one. Values above 4096 would index past the frame array.
		int[] rot = frames[(rotScale * (steps - 1)) >> 12];

		int stepCount = edgeList.length;
		// Highlight colour, kept from one edge to the next
		int highlight = 0;

		// Default line colour
		ctx.setColor(0xFF8888);
		
		// Draw each line
		for (int i = 0; i < stepCount; )
		{
			// Each edge takes four entries, so the list length must be a multiple of four or the
			// reads run past the end.
			int p1        = edgeList[i++];
			int p2        = edgeList[i++];
			int drawRange = edgeList[i++];
			int color     = edgeList[i++];
			
			// Specular lighting: highlighted
			// lines are lighter by 85 per channel
			if (useSpecular)
			{
				int cr = (color >> 16)  & 0xFF;
				int cg = (color >> 8)   & 0xFF;
				int cb = (color)        & 0xFF;
				cr += 85;
				cg += 85;
				cb += 85;
				if (cr > 0xFF) cr = 0xFF;
				if (cg > 0xFF) cg = 0xFF;
				if (cb > 0xFF) cb = 0xFF;
				// Each channel is lifted by 85 and clipped at 255, so 0xFF7777 becomes 0xFFCCCC.
				highlight = (cr << 16) | (cg << 8) | (cb << 0);
			}
		
			// Retrieve world coordinates of origin and destination vertex
			int x0 = rot[p1 * 3 + 0] + cx - originOffset;
			int y0 = rot[p1 * 3 + 1] + cy - originHeight;
			int z0 = rot[p1 * 3 + 2];
			int x1 = rot[p2 * 3 + 0] + cx - originOffset;
			int y1 = rot[p2 * 3 + 1] + cy - originHeight;
			int z1 = rot[p2 * 3 + 2];
			
			// Projects coordinates on screen
			int screenx0 = proj.projectX(x0, z0);
			int screeny0 = proj.projectY(y0, z0, proj.cameraHeight);
			int screenx1 = proj.projectX(x1, z1);
			int screeny1 = proj.projectY(y1, z1, proj.cameraHeight);
			
			// Sets end width
			int r0 = proj.projectSize(drawRange, z0);
			int r1 = proj.projectSize(drawRange, z1);
			// Avoid 0 or negative values
			if (r0 <= 0) r0 = 1;
			if (r1 <= 0) r1 = 1;
			
			// Mostly horizontal: spread the width along y
			if (abs(screenx1 - screenx0) > abs(screeny1 - screeny0))
			{
				// The band is drawn as one line per pixel of the wider end, so both ends reach
				// their own width over the same number of lines.
				int step     = r0 < r1 ? r1 : r0;
				int    base0 = screeny0 - (r0 >> 1);
				int    base1 = screeny1 - (r1 >> 1);
				// Solid line
				ctx.setColor(color);
				// Draw steps lines along line length
				for (int w = step - 1; w >= 0; --w)
					ctx.drawLine(
						screenx0,                       base0 + (r0 * w) / step,
						screenx1,                       base1 + (r1 * w) / step
						);
				// Specular highlight
				if (useSpecular)
				{
					int hs  = step;
					int h0 = r0 >> 1;
					int h1 = r1 >> 1;
					int h0o = h0 >> 1;
					int h1o = h1 >> 1;
					int na = screeny0 - h0o;
					int nb = screeny1 - h1o;
					// The highlight is a band of half the width centred on the edge; a step of 1
					// would shift to 0, so it is raised back to 1.
					if (hs > 0) hs = hs >> 1;
					if (hs <= 0) hs = 1;
					ctx.setColor(highlight);
					// Draw steps lines along line length
					for (int w = hs - 1; w >= 0; --w)
						ctx.drawLine(
							screenx0,         na + (h0 * w) / hs,
							screenx1,         nb + (h1 * w) / hs
							);
				}
			}
			else // Mostly vertical: spread the width along x
			{
				int step     = r0 < r1 ? r1 : r0;
				int    base0 = screenx0 - (r0 >> 1);
				int    base1 = screenx1 - (r1 >> 1);
				// Solid line
				ctx.setColor(color);
				// Draw steps lines along line length
				for (int w = step - 1; w >= 0; --w)
					ctx.drawLine(
						base0 + (r0 * w) / step,                 screeny0,
						base1 + (r1 * w) / step,                 screeny1
						);
				// Specular highlight
				if (useSpecular)
				{
					int hs  = step;
					int h0 = r0 >> 1;
					int h1 = r1 >> 1;
					int h0o = h0 >> 1;
					int h1o = h1 >> 1;
					int na = screenx0 - h0o;
					int nb = screenx1 - h1o;
					if (hs > 0) hs = hs >> 1;
					if (hs <= 0) hs = 1;
					ctx.setColor(highlight);
					// Draw steps lines along line length
					for (int w = hs - 1; w >= 0; --w)
						ctx.drawLine(
							na + (h0 * w) / hs,                   screeny0,
							nb + (h1 * w) / hs,                   screeny1
							);
				}
			}
		}
	}
	
	// Absolute value
	private static final int abs(int s)
	{
		return s >= 0 ? s : -s;
	}
	
	private int[][] frames;
	private int[]   frontEdges;
	private int[]   backEdges;
	private int     originOffset;
	private int     originHeight;
	// Number of rotation frames built
	private int     steps;

	// Frames number
	public final int frameCount;
	
	// Vertices as x, y, z triples
	private static final int[][] bodyShapes =
	new int[][]
	{
		new int[]
		{
			-16,   0,              8874,
			  0,   0,              8874,
			 -8,   0,              8874,
			 -8,  30,              8874,
			-16,   0,              7510,
			  0,   0,              7510,
			 -8,   0,              7510,
			 -8,  30,              7510,
			 -8,  15,              8874,
			 -8,  15,              7510,
		},
		new int[] 
		{
			-16,   0,               8874,
			  0,   0,               8874,
			 -8,   0,               8874,
			 -8,  32,               8874,
			-16,   0,               7510,
			  0,   0,               7510,
			 -8,   0,               7510,
			 -8,  32,               7510,
			 -8,  12,               8874,
			 -8,  12,               7510
		},
	};
	
	// Edges drawn by drawBack, as: from vertex, to vertex, width, colour
	private static final int[][] backEdgeTable =
	new int[][]
	{
		new int[]
		{
			0,                           1,         16384,       0x555555,
			2,                           3,         16384,       0x555555,
			3,                           7,         24576,       0xFF7777,
			8,                           9,         24576,       0xFF5555,
		},
		new int[]
		{
			0,                           1,         16384,       0x555555,
			2,                           3,         16384,       0x555555,
			3,                           9,         24576,       0x008800,
			8,                           7,         24576,       0x006600,
		}
	};
	
	// Edges drawn by drawFront, the same for both models
	private static final int[][] frontEdgeTable =
	new int[][]
	{
		new int[]
		{
			4,        5,         16384,       0xCCCCCC,
		    6,        7,         16384,       0xCCCCCC,
		},
		new int[]
		{
			4,        5,         16384,       0xCCCCCC,
		    6,        7,         16384,       0xCCCCCC,
		}
	};

	// Offsets subtracted from the x and y coordinates
	private static final int[][] originOffsets =
	new int[][]
	{
		new int[] { -8, 0},
		new int[] { -8, 0},
	};
}
