/*
 * Parses packed little-endian sprite data from a byte array, then draws it or measures it. load
 * fills frame rectangles in the sheet, pieces, groups of pieces with a box each, 5-byte cells, and
 * animations that list cells. Drawing descends drawCell, drawGroup and drawPiece, then either
 * drawGroup again for a nested group or drawSprite for a frame, XORing each level's transform bits
 * into the caller's; value 1 flips horizontally and value 2 vertically. computeCellRect and
 * computePieceRect use the same cell and box data to give a rectangle without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteData
{
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean flagK;
    private int frameCount;
    private byte[] frameWidths;
    private byte[] frameHeights;
    /**
     * Per frame, the top-left of the source rectangle in the sheet; frameWidths and frameHeights
     * hold its size and are read unsigned when used.
     */
    public short[] srcX;
    public short[] srcY;
    /**
     * Four shorts per piece: the low 8 bits of the target index, the x offset, the y offset, and a
     * flags byte whose bit 0x10 marks a nested group, whose low 4 bits are a transform, and whose
     * top 2 bits are bits 8 and 9 of the index.
     */
    private short[] pieceData;
    /**
     * Per group, its piece count (unsigned) and the index of its first piece in pieceData.
     */
    private byte[] groupCounts;
    private short[] groupStarts;
    /**
     * Four bytes per group: signed x and y offsets, then the unsigned width and height of the
     * group's box, read by computePieceRect.
     */
    private byte[] pieceOffsets;
    /**
     * Five bytes per cell: the group index's low byte, a parameter for getCellParam, signed x and
     * y offsets, and a byte whose low 4 bits are a transform and whose top 2 bits are bits 8 and 9
     * of the group index.
     */
    public byte[] cells;
    /**
     * Per animation, its cell count and the index of its first cell.
     */
    public byte[] cellCounts;
    public short[] cellRefs;
    private int transform;
    private String resourceName;
    /**
     * Maps the 3-bit transform to drawRegion's codes: 1 to TRANS_MIRROR (2), 2 to
     * TRANS_MIRROR_ROT180 (1), 3 to TRANS_ROT180 (3), and 4 to 7 to the rotating codes 5, 7, 4 and
     * 6.
     */
    public static int[] flipTable;
    
    static {
        SpriteData.flagA = true;
        SpriteData.flagB = true;
        SpriteData.flagC = true;
        SpriteData.flagD = true;
        SpriteData.flagE = true;
        SpriteData.flagF = true;
        SpriteData.flagG = true;
        SpriteData.flagH = true;
        SpriteData.flagI = true;
        SpriteData.flagJ = true;
        SpriteData.flagK = true;
        SpriteData.flipTable = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    }
    
    public SpriteData(final String resourceName) {
        this.resourceName = resourceName;
    }
    
    /**
     * Reads from offset n in order: two skipped bytes, a 4-byte value, then the frame, piece,
     * group, cell and animation tables, each led by a 16-bit count. Multi-byte numbers are
     * little-endian, so bytes 0x34, 0x12 give 0x1234. A count of 0 leaves that table null.
     */
    public void load(final byte[] array, int n) {
        try {
            ++n;
            ++n;
            final int n2 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24);
            this.frameCount = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                this.srcX = new short[this.frameCount];
                this.srcY = new short[this.frameCount];
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                // Each frame takes 6 bytes: x and y as 16-bit values, then a width byte and a
                // height byte.
                for (int i = 0; i < this.frameCount; ++i) {
                    this.srcX[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    this.srcY[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    this.frameWidths[i] = array[n++];
                    this.frameHeights[i] = array[n++];
                }
            }
            // Each piece takes 6 bytes stored as four shorts; its first and last bytes keep their
            // sign here and are masked with 0xFF when read.
            final int n3 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n3 > 0) {
                this.pieceData = new short[n3 << 2];
                for (int j = 0; j < this.pieceData.length; j += 4) {
                    this.pieceData[j] = (short)array[n++];
                    this.pieceData[j + 1] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    this.pieceData[j + 2] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    this.pieceData[j + 3] = (short)array[n++];
                }
            }
            // Each group record is 4 bytes, with the second byte skipped; the group boxes follow
            // as one block of 4 bytes per group.
            final int n4 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n4 > 0) {
                this.groupCounts = new byte[n4];
                this.groupStarts = new short[n4];
                for (int k = 0; k < n4; ++k) {
                    this.groupCounts[k] = array[n++];
                    ++n;
                    this.groupStarts[k] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                final int n5 = n4 << 2;
                this.pieceOffsets = new byte[n5];
                for (int l = 0; l < n5; ++l) {
                    this.pieceOffsets[l] = array[n++];
                }
            }
            // Cells are copied as one raw block of 5 bytes per cell.
            final int n6 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n6 > 0) {
                System.arraycopy(array, n, this.cells = new byte[n6 * 5], 0, this.cells.length);
                n += this.cells.length;
            }
            // Animation records share the group record layout: a count, a skipped byte, then a
            // 16-bit start.
            final int n7 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n7 > 0) {
                this.cellCounts = new byte[n7];
                this.cellRefs = new short[n7];
                for (int n8 = 0; n8 < n7; ++n8) {
                    this.cellCounts[n8] = array[n++];
                    ++n;
                    this.cellRefs[n8] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
            }
            if (this.frameCount > 0) {
                return;
            }
            System.gc();
        }
        catch (Exception ex) {
            // When the array is too short, parsing stops on the exception, which is printed;
            // tables assigned before that point stay set.
            ex.printStackTrace();
        }
    }
    
    /**
     * n picks the animation and n2 the cell within it; (n3, n4) is the anchor and n5 the caller's
     * transform. The cell offset is negated unless its axis is flipped, then subtracted from the
     * anchor: with n6 at 0, anchor x 100 and cell x offset 8 place the group at 108 unflipped and
     * at 92 when flipped horizontally. n8 and the original n5 pass down unchanged to drawSprite.
     */
    public void drawCell(final Image image, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int n9 = (this.cellRefs[n] + n2) * 5;
        // Group index example: byte 0 of 0x05 and byte 4 of 0x41 give 0x100 | 5 = 261, and the
        // cell's transform is 1.
        final int n10 = (this.cells[n9] & 0xFF) | ((this.cells[n9 + 4] & 0xC0) << 2);
        int n11;
        if ((n5 & 0x1) != 0x0) {
            n11 = n6 + this.cells[n9 + 2];
        }
        else {
            n11 = n6 - this.cells[n9 + 2];
        }
        int n12;
        if ((n5 & 0x2) != 0x0) {
            n12 = n7 + this.cells[n9 + 3];
        }
        else {
            n12 = n7 - this.cells[n9 + 3];
        }
        this.drawGroup(image, graphics, n10, n3 - n11, n4 - n12, n5 ^ (this.cells[n9 + 4] & 0xF), n11, n12, n8, n5);
    }
    
    /**
     * Draws each piece of group n in order; the count is read unsigned, so a group holds up to 255
     * pieces.
     */
    public void drawGroup(final Image image, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        for (int n9 = this.groupCounts[n] & 0xFF, i = 0; i < n9; ++i) {
            this.drawPiece(image, graphics, n, i, n2, n3, n4, n5, n6, n7, n8);
        }
    }
    
    /**
     * Positions piece n2 of group n by its offset, which is subtracted instead of added on a
     * flipped axis, then either recurses into a nested group or draws a frame.
     */
    public void drawPiece(final Image image, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        // The + binds before <<, so this is (start + n2) * 4, the piece's first short in
        // pieceData.
        final int n10 = this.groupStarts[n] + n2 << 2;
        final int n11 = this.pieceData[n10 + 3] & 0xFF;
        final int n12 = (this.pieceData[n10] & 0xFF) | ((n11 & 0xC0) << 2);
        int n13;
        if ((n5 & 0x1) != 0x0) {
            n13 = n3 - this.pieceData[n10 + 1];
        }
        else {
            n13 = n3 + this.pieceData[n10 + 1];
        }
        int n14;
        if ((n5 & 0x2) != 0x0) {
            n14 = n4 - this.pieceData[n10 + 2];
        }
        else {
            n14 = n4 + this.pieceData[n10 + 2];
        }
        if ((n11 & 0x10) != 0x0) {
            this.drawGroup(image, graphics, n12, n13, n14, n5 ^ (n11 & 0xF), n6, n7, n8, n9);
        }
        else {
            // A flipped leaf frame also moves back by its own size, so its far edge lands on the
            // mirrored point: anchor 100, offset 6 and width 10 flipped give x 84, covering 84 to
            // 94, the mirror of 106 to 116.
            if ((n5 & 0x1) != 0x0) {
                n13 -= (this.frameWidths[n12] & 0xFF);
            }
            if ((n5 & 0x2) != 0x0) {
                n14 -= (this.frameHeights[n12] & 0xFF);
            }
            this.drawSprite(image, graphics, n12, n13, n14, n5 ^ (n11 & 0xF), n8, n9);
        }
    }
    
    /**
     * n5 is the transform first given to drawCell and transform is the value passed there as n8;
     * only n5 changes the drawing here. Frames with zero width or height are not drawn.
     */
    public void drawSprite(final Image image, final Graphics graphics, int n, int n2, int n3, final int n4, final int transform, final int n5) {
        this.transform = transform;
        final short n6 = this.srcX[n];
        final short n7 = this.srcY[n];
        final int n8 = this.frameWidths[n] & 0xFF;
        final int n9 = this.frameHeights[n] & 0xFF;
        if (n8 > 0 && n9 > 0) {
            int n10 = n4 & 0x7;
            // For rotated frames (3-bit values 4 to 7), the caller's horizontal flip (1) swaps 4
            // with 7 and 5 with 6 and shifts x by width minus height, the vertical flip (2) swaps
            // the same way but shifts y by height minus width, and both (3) keep the value and
            // shift both axes. For a 10 by 20 frame, x moves by -10 and y by +10.
            switch (n5) {
                case 1: {
                    switch (n10) {
                        case 4: {
                            n10 = 7;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 5: {
                            n10 = 6;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 6: {
                            n10 = 5;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 7: {
                            n10 = 4;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (n10) {
                        case 4: {
                            n10 = 7;
                            n3 = n3 - n8 + n9;
                            break;
                        }
                        case 5: {
                            n10 = 6;
                            n3 = n3 - n8 + n9;
                            break;
                        }
                        case 6: {
                            n10 = 5;
                            n3 = n3 - n8 + n9;
                            break;
                        }
                        case 7: {
                            n10 = 4;
                            n3 = n3 - n8 + n9;
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (n10) {
                        case 4: {
                            n3 = n3 - n8 + n9;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 5: {
                            n3 = n3 - n8 + n9;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 6: {
                            n3 = n3 - n8 + n9;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                        case 7: {
                            n3 = n3 - n8 + n9;
                            n2 = n2 - n9 + n8;
                            break;
                        }
                    }
                    break;
                }
            }
            // The 3-bit value is mapped through flipTable and the frame is drawn with its top-left
            // at (n2, n3), since anchor 0 means top-left in MIDP Graphics.
            n = SpriteData.flipTable[n10];
            graphics.drawRegion(image, n6, n7, n8, n9, n, n2, n3, 0);
        }
    }
    
    /**
     * Byte 1 of cell n2 in animation n, read unsigned.
     */
    public int getCellParam(final int n, final int n2) {
        return this.cells[(this.cellRefs[n] + n2) * 5 + 1] & 0xFF;
    }
    
    /**
     * Cell count of animation n, read unsigned, so up to 255.
     */
    public int getCellCount(final int n) {
        return this.cellCounts[n] & 0xFF;
    }
    
    /**
     * Fills array with left, top, right and bottom for cell n2 of animation n at anchor (n3, n4).
     * The cell's own offset is applied only when n5 has bit 0x20; the box then comes from the
     * cell's group.
     */
    public void computeCellRect(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7) {
        final int n8 = (this.cellRefs[n] + n2) * 5;
        final int n9 = (this.cells[n8] & 0xFF) | ((this.cells[n8 + 4] & 0xC0) << 2);
        if ((n5 & 0x20) != 0x0) {
            if ((n5 & 0x1) != 0x0) {
                n6 += this.cells[n8 + 2];
            }
            else {
                n6 -= this.cells[n8 + 2];
            }
            if ((n5 & 0x2) != 0x0) {
                n7 += this.cells[n8 + 3];
            }
            else {
                n7 -= this.cells[n8 + 3];
            }
        }
        this.computePieceRect(array, n9, n3, n4, n5 ^ (this.cells[n8 + 4] & 0xF), n6, n7);
    }
    
    /**
     * Reads group n's box and mirrors it on flipped axes. Unflipped, with anchor 100, n5 at 0, box
     * x -5 and width 20, the result is left 95 and right 115; flipped horizontally, n5 becomes 15,
     * giving left 85 and right 105, the mirror about 100.
     */
    public void computePieceRect(final int[] array, final int n, final int n2, final int n3, final int n4, int n5, int n6) {
        int n7 = n << 2;
        final byte b = this.pieceOffsets[n7++];
        final byte b2 = this.pieceOffsets[n7++];
        final int n8 = this.pieceOffsets[n7++] & 0xFF;
        final int n9 = this.pieceOffsets[n7++] & 0xFF;
        if ((n4 & 0x1) != 0x0) {
            n5 += b + n8;
        }
        else {
            n5 -= b;
        }
        if ((n4 & 0x2) != 0x0) {
            n6 += b2 + n9;
        }
        else {
            n6 -= b2;
        }
        array[0] = n2 - n5;
        array[1] = n3 - n6;
        array[2] = array[0] + n8;
        array[3] = array[1] + n9;
    }
}
