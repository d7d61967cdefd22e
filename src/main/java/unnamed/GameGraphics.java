/*
 * Static drawing helpers for a MIDP game, built around shared tables that loadResource fills from
 * one binary resource stream: integer constants, fonts with per-font metrics, a frame table of 7
 * shorts per frame, a 12-short descriptor per sprite, and animation rows. Callers mark sprites as
 * wanted with setSpriteFlag or setSpritesWithFlagLocked, then call loadImages, which frees
 * unwanted images and creates or shares the wanted ones. The drawing methods (drawSpriteFrame,
 * drawPackedTile, drawBox, drawNumber) cut cells or frame-table regions out of those images. Text
 * helpers draw outlined or shadowed strings and a clipped line that scrolls when it is wider than
 * its box. The sprite, frame and animation tables stay null until loadResource has parsed their
 * sections.
 */
package unnamed;

import game2.HG;

/**
 * Every member is static, so the whole program shares one set of loaded tables and one
 * current-font record.
 */
public final class GameGraphics
{
    /**
     * Not assigned in this class; fillScreen, clipToScreen and the off-screen test in
     * drawSpriteFrame read them, so they must hold the display size before drawing.
     */
    public static int screenWidth = 0;
    public static int screenHeight  = 0;
    
    /**
     * Filled from the CO section, one int per entry; getIntValue reads it with no bounds check.
     */
    private static int[] intValues = null;
    
    /**
     * One Font per FN entry, or the default font where the entry's flag byte was -1.
     */
    private static javax.microedition.lcdui.Font[] fonts = null;
    /**
     * Parallel to fonts, 4 ints each: x offset and y offset added by drawText, a height
     * adjustment, and the final line height that adjustFontHeights leaves in slot 3.
     */
    private static int[][] fontMetrics = null;
    /**
     * Index last applied by selectFont, or -1 when it fell back to the default font.
     */
    private static int currentFontIndex = -1;
    
    /**
     * Indexed like spriteData; null means the sprite is not loaded, was freed, or failed to load.
     */
    private static javax.microedition.lcdui.Image[] images = null;
    /**
     * Per sprite, 12 shorts: [0],[1] cell size set by loadImages, [2],[3] columns and rows, [4]
     * default anchor, [5],[6] draw offset, [7] load flags (low 4 bits pick the file type, 0x0100
     * and 0x0200 are link bits), [8] group bits matched by setSpritesWithFlagLocked, [9] request
     * state, [10] linked sprite id, [11] flip value. Ids whose IT byte was -1 stay null.
     */
    private static short[][] spriteData = null;
    /**
     * Flat table, 7 shorts per frame in the order width, height, srcX, srcY, tx, ty, transform; a
     * frame is addressed by a frameId with bit 0x4000 set.
     */
    private static short[] frameData = null;
    /**
     * Each row holds [0] a delay, [1] the animation to continue with at the end, then frame ids
     * from index 2 onward.
     */
    private static short[][] animations = null;
    
    /**
     * While not -1, loadImages makes every requested sprite take its linked sprite's image;
     * loadImages resets it to -1 when it finishes.
     */
    private static short forcedIndex = -1;
    
    /**
     * Leaves the graphics color set to color afterwards.
     */
    public static void fillScreen( final javax.microedition.lcdui.Graphics g, final int color )
    {
        g.setColor( color );
        g.fillRect( 0, 0, screenWidth, screenHeight );
    }
    
    public static void clipToScreen( final javax.microedition.lcdui.Graphics g )
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
    }
    
    /**
     * Draws a box framed with the 3x3 tiles of sprite 175.
     * If background is -1 the inside is tiled too, else it is filled with that color.
     */
    public static void drawBox(
        final javax.microedition.lcdui.Graphics g,
        final int x, final int y, final int width, final int height, final int borderColor, final int background )
    {
        // The tile size is the cell size that loadImages stores for sprite 175, and drawSprite
        // draws nothing until that image is loaded.
        final int frameWidth = spriteData[ 175 ][ 0 ];
        final int frameHeight = spriteData[ 175 ][ 1 ];
        
        final int x1 = x;
        // x2 and y2 are the left and top of the far column and row, so the far corner tiles end
        // flush with the box edge even when the size is not a multiple of the tile: x=10,
        // width=50, tile 16 gives x2=44, and that corner covers 44..59.
        final int x2 = x + width - frameWidth;
        final int y1 = y;
        final int y2 = y + height - frameHeight;
        
        // The caller's clip is saved so it can be restored after all the tile clips below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        int clipX2 = clipX + clipWidth;
        int clipY2 = clipY + clipHeight;
        
        // intersect the box with the current clip
        final int clipRegionX = (clipX >= x1) ? clipX : x1;
        final int clipRegionY = (clipY >= y1) ? clipY : y1;
        // The width shrinks only when the clip's right edge falls inside the box: a box at 10 with
        // width 50 and a clip ending at 40 gives 50-(60-40)=30.
        final int clipRegionWidth = (clipX2 >= x1 + width) ? width : width - (x1 + width - clipX2);
        final int clipRegionHeight = (clipY2 >= y1 + height) ? height : height - (y1 + height - clipY2);
        
        // clip used while drawing the tiles that repeat along an edge
        final int innerClipWidth = ( width == clipRegionWidth ) ? width - frameWidth : width - ( width - clipRegionWidth );
        final int innerClipHeight = ( height == clipRegionHeight ) ? height - frameHeight : height - ( height - clipRegionHeight );
        
        g.setClip( clipRegionX, clipRegionY, clipRegionWidth, clipRegionHeight );

        // The flag is used as a packed frameId: the low nibble is the column and the next nibble
        // the row of the 3x3 sheet, so 0x10 is column 0 row 1 and 0x21 is column 1 row 2.
        int _flag = 0; // TOP-LEFT
        drawSprite( g, x1, y1, 175, _flag );
        
        // left border
        g.setClip( clipRegionX, clipRegionY, innerClipWidth, innerClipHeight );
        int _y = y1 + frameHeight;
        _flag = 0x10; // LEFT
        do
        {
            drawSprite( g, x1, _y, 175, _flag );
            _y += frameHeight;
        } while ( _y < y2 );
        
        // bottom-left corner
        g.setClip( clipRegionX, clipRegionY, clipRegionWidth, clipRegionHeight );
        _flag = 0x20; // BOTTOM-LEFT
        drawSprite( g, x1, y2, 175, _flag );
        
        int _x = x1 + frameWidth;
        // With -1 the inside is tiled column by column: top tile, middle tiles under the inner
        // clip, then bottom tile, before moving one tile to the right.
        if ( background == -1 )
        {
            do
            {
                _flag = 0x01; // TOP
                drawSprite( g, _x, y1, 175, _flag );
                
                // middle column
                g.setClip( clipRegionX, clipRegionY, innerClipWidth, innerClipHeight );
                _y = y1 + frameHeight;
                _flag = 0x11; // CENTER
                do
                {
                    drawSprite( g, _x, _y, 175, _flag );
                    _y += frameHeight;
                } while ( _y < y2 );
                
                g.setClip( clipRegionX, clipRegionY, clipRegionWidth, clipRegionHeight );
                _flag = 0x21; // BOTTOM
                drawSprite( g, _x, y2, 175, _flag );
                
                _x += frameWidth;
            } while ( _x < x2 );
        }
        else
        {
            // The fill covers only the area between the borders and is skipped when the box is two
            // tiles or less wide or tall.
            final int innerWidth = width - ( frameWidth << 1 );
            final int innerHeight = height - ( frameHeight << 1 );
            
            if ( innerWidth > 0 && innerHeight > 0 )
            {
                g.setColor( background );
                g.fillRect(
                    x + frameWidth,
                    y + frameHeight,
                    innerWidth,
                    innerHeight );
            }
            
            // Only the width is limited here, so top and bottom edge tiles stop before the far
            // column but keep their full height.
            g.setClip( clipRegionX, clipRegionY, innerClipWidth, clipRegionHeight );

            do
            {
                _flag = 0x01; // TOP
                drawSprite( g, _x, y1, 175, _flag );
                _flag = 0x21; // BOTTOM
                drawSprite( g, _x, y2, 175, _flag );
                _x += frameWidth;
            } while ( _x < x2 );
        }
        
        // top-right corner
        g.setClip( clipRegionX, clipRegionY, clipRegionWidth, clipRegionHeight );
        _flag = 0x02; // TOP-RIGHT
        drawSprite( g, x2, y1, 175, _flag );
        
        // The height is limited so the right edge tiles stop above the bottom-right corner.
        g.setClip( clipRegionX, clipRegionY, clipRegionWidth, innerClipHeight );
        _y = y1 + frameHeight;
        _flag = 0x12; // RIGHT
        do
        {
            drawSprite( g, x2, _y, 175, _flag );
            _y += frameHeight;
        } while ( _y < y2 );
        
        // bottom-right corner
        g.setClip( clipRegionX, clipRegionY, clipRegionWidth, clipRegionHeight );
        _flag = 0x22; // BOTTOM-RIGHT
        drawSprite( g, x2, y2, 175, _flag );
        
        // Restore clip
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }
    
    /**
     * Draws parallel lines two pixels apart, each running down and to the left at 45 degrees from
     * the top edge or the right edge; a line that would pass the bottom edge ends on it at y2
     * instead of at x.
     */
    public static final void drawStripes(
        final javax.microedition.lcdui.Graphics g,
        final int x, final int y, final int width, final int height )
    {
        final int y2 = y + height;
        
        // lines starting on the top edge
        for ( int i = width + ( width & 1 );
            ( i -= 2 ) >= 0; )
        {
            g.drawLine(
                x + i,
                y,
                y + i > y2 ? x + y + i - y2 : x,
                y + i > y2 ? y2 : y + i );
        }
        
        // lines starting on the right edge
        for ( int i = height + ( ( width + height ) & 1 );
            ( i -= 2 ) >= 0; )
        {
            g.drawLine(
                x + width,
                y + i,
                y + i + width > y2 ? x + y + i + width - y2 : x,
                y + i + width > y2 ? y2 : y + i + width );
        }
    }
    
    public static final int getIntValue( final int index )
    {
        return intValues[ index ];
    }
    
    /**
     * Treats subGroup as a percentage of the way from colorA to colorB.
     */
    public static final int blendColor( final int colorA, final int colorB, final int subGroup )
    {
        return blendColor( colorA, colorB, subGroup, 100 );
    }
    
    /**
     * Interpolates each 8-bit channel linearly and drops alpha; 0 gives colorA and maxGroup gives
     * colorB. Example: 0x000000 to 0xFF8000 at 1 of 2 gives 0x7F4000, because integer division
     * truncates toward zero and so rounds toward colorA. subGroup must stay between 0 and maxGroup
     * to keep channels in 0..255, and maxGroup 0 throws ArithmeticException.
     */
    public static final int blendColor( final int colorA, final int colorB, final int subGroup, final int maxGroup )
    {
        final int colorA_r = ( ( colorA >> 16 ) & 0xFF );
        final int colorA_g = ( ( colorA >> 8 ) & 0xFF );
        final int colorA_b = ( ( colorA ) & 0xFF );

        final int colorB_r = ( ( colorB >> 16 ) & 0xFF );
        final int colorB_g = ( ( colorB >> 8 ) & 0xFF );
        final int colorB_b = ( ( colorB ) & 0xFF );

        final int r = ( ( colorB_r - colorA_r ) * subGroup / maxGroup ) + colorA_r;
        final int g = ( ( colorB_g - colorA_g ) * subGroup / maxGroup ) + colorA_g;
        final int b = ( ( colorB_b - colorA_b ) * subGroup / maxGroup ) + colorA_b;

        return ( r << 16 ) | ( g << 8 ) | b;
    }
    
    public static javax.microedition.lcdui.Font getFont( final int index )
    {
        // Falls back to the default font for an index out of range or before any FN section was
        // loaded.
        return fonts == null || index >= fonts.length || index < 0 ?
            javax.microedition.lcdui.Font.getDefaultFont() : fonts[ index ];
    }
    
    public static int getFontIndex()
    {
        return currentFontIndex;
    }
    
    private static void selectFont(
        final javax.microedition.lcdui.Graphics g, final int index )
    {
        // Records which index was actually applied, so getFontIndex reports -1 after a fallback.
        if ( fonts == null || index >= fonts.length || index < 0 )
        {
            currentFontIndex = -1;
            g.setFont( javax.microedition.lcdui.Font.getDefaultFont() );
        }
        else
        {
            currentFontIndex = index;
            g.setFont( fonts[ index ] );
        }
    }
    
    private static int stringWidth(
        final String text, final javax.microedition.lcdui.Font font )
    {
        int len = 0;
        // Sums per-character widths from the last character back; empty text gives 0.
        for ( int i = text.length(); --i >= 0; len += font.charWidth( text.charAt( i ) ) );
        return len;
    }
    
    public static int getFontHeight( final int index )
    {
        // fonts and fontMetrics are allocated together in the FN section, so a valid fonts index
        // also has a metrics row; slot 3 holds the height after adjustFontHeights.
        return fonts == null || index >= fonts.length || index < 0 ?
            javax.microedition.lcdui.Font.getDefaultFont().getHeight() : fontMetrics[ index ][ 3 ];
    }
    
    private static void adjustFontHeights()
    {
        /* scan all fonts and discover their real height */
        final int len = fonts.length;
        for ( int i = 0; i < len; ++i )
        {
            // A stored height of -1 takes the font's own height, then the adjustment is added: -1
            // with font height 14 and adjustment -2 gives 12, and a stored 16 with adjustment 1
            // gives 17. The adjustment is added on every call, so this must run once per FN load.
            if ( fontMetrics[ i ][ 3 ] == -1 ) /* no set adjust height property? */
            {
                fontMetrics[ i ][ 3 ] = fonts[ i ].getHeight();
            }
            /* add the height adjustment */
            fontMetrics[ i ][ 3 ] += fontMetrics[ i ][ 2 ];
        }
        
        System.gc();
    }
    
    public static void loadResource( final String fullPath )
    {
        java.io.InputStream is = null;
        
        // Returns without changing any table when RecordUtil.openResource yields null.
        if ( ( is = RecordUtil.openResource( fullPath ) ) == null )
        {
            return;
        }
        
        try
        {
            final java.io.DataInputStream dis = new java.io.DataInputStream( is );
            
            /* read file header */
            final short header = dis.readShort();
            final short version = dis.readShort();
            
            /* check if this resource file is supported? */
            if ( header != 0x4754 || version != 0x0501 )
            {
                return;
            }
            
            /* parse infos in BIN file now */
            short sectionId = -1, sectionSize;
            int loadIndex;
            
            // Each section is an id and a size short, and parsing ends at id -1. A stream that
            // ends without that marker throws EOFException, which the empty catch swallows, so
            // sections already parsed stay in place.
            while( ( sectionId = dis.readShort() ) != -1 )
            {
                // The size is used only to skip the PL section and unknown sections; the parsed
                // sections read their own counts.
                sectionSize = dis.readShort();
                
                switch( sectionId )
                {
                    case 0x434F: /* CO */
                        intValues = new int[ dis.readShort() ];
                        for( loadIndex = 0; loadIndex < intValues.length; ++loadIndex )
                        {
                            intValues[ loadIndex ] = dis.readInt();
                        }
                        break;
                        
                    case 0x464E: /* FN */
                        fonts = new javax.microedition.lcdui.Font[ dis.readShort() ];
                        fontMetrics = new int[ fonts.length ][ 4 ];
                        for( loadIndex = 0; loadIndex < fonts.length; ++loadIndex )
                        {
                            // A flag byte of -1 picks the default font; otherwise the masks split
                            // it into the face, style and size bit fields that Font.getFont takes.
                            byte flag = dis.readByte();
                            if ( flag == -1 )
                            {
                                fonts[ loadIndex ] = javax.microedition.lcdui.Font.getDefaultFont();
                            }
                            else
                            {
                                fonts[ loadIndex ] = javax.microedition.lcdui.Font.getFont(
                                    flag & 0x60,
                                    flag & 0x07,
                                    flag & 0x18
                                    );
                            }
                            fontMetrics[ loadIndex ][ 0 ] = dis.readByte(); // dx
                            fontMetrics[ loadIndex ][ 1 ] = dis.readByte(); // dy
                            fontMetrics[ loadIndex ][ 2 ] = dis.readByte(); // adjust height
                            fontMetrics[ loadIndex ][ 3 ] = dis.readByte(); // height
                        }
                        
                        /* adjust fonts height cause just created */
                        adjustFontHeights();
                        break;
                        
                    case 0x4654: /* FT */
                        // The file stores srcX, srcY, width, height, tx, ty and a transform byte;
                        // width and height are kept first so frameData[i*7] is the width that the
                        // getters test.
                        frameData = new short[ ( dis.readShort() ) * 7 ];
                        for( loadIndex = 0; loadIndex < frameData.length / 7; ++loadIndex )
                        {
                            final int tmpIndex = loadIndex * 7;
                            frameData[ tmpIndex + 2 ] = dis.readShort(); // srcX
                            frameData[ tmpIndex + 3 ] = dis.readShort(); // srcY
                            frameData[ tmpIndex ] = dis.readShort(); // srcWidth
                            frameData[ tmpIndex + 1 ] = dis.readShort(); // srcHeight
                            frameData[ tmpIndex + 4 ] = dis.readShort(); // tx
                            frameData[ tmpIndex + 5 ] = dis.readShort(); // ty
                            frameData[ tmpIndex + 6 ] = dis.readByte(); // transform
                        }
                        break;
                        
                    case 0x4954: /* IT */
                        spriteData = new short[ dis.readShort() ][];
                        images = new javax.microedition.lcdui.Image[ spriteData.length ];
                        for( loadIndex = 0; loadIndex < spriteData.length; ++loadIndex )
                        {
                            short tmp;
                            // A leading byte of -1 leaves the entry null. Otherwise the byte moves
                            // into the high byte of the flags, where 0x02 becomes 0x0200 (copy
                            // another sprite) and 0x01 becomes 0x0100 (linked sprite with a flip
                            // value).
                            if ( ( tmp = ( short )dis.readByte() ) != -1 )
                            {
                                spriteData[ loadIndex ] = new short[ 12 ];
                                // tmp is shifted inside the condition, so the later flag checks
                                // see the shifted value.
                                if ( ( ( tmp <<= 8 ) & 0x0200 ) != 0 ) // SPRITE_SRC_NEXT_SPRITE
                                {
                                    final short srcIndex = dis.readShort();
                                    // Entries are filled in ascending order, so a non-null source
                                    // has a lower index or is this entry itself; any other source
                                    // throws, and the catch ends the parse.
                                    System.arraycopy(
                                        spriteData[ srcIndex ], 0,
                                        spriteData[ loadIndex ], 0,
                                        spriteData[ loadIndex ].length );
                                    // The copy takes the source's descriptor, adds the new high
                                    // bits, and points [10] back at the source so loadImages
                                    // reuses its image.
                                    spriteData[ loadIndex ][ 7 ] = (short)( spriteData[ loadIndex ][ 7 ] | tmp );
                                    
                                    // SPRITE_NEXT_ID
                                    spriteData[ loadIndex ][ 10 ] = srcIndex;
                                }
                                else
                                {
                                    // The format byte's low bits become the file type used by
                                    // getSpritePath; frameCounts packs columns in the high nibble
                                    // and rows in the low nibble, so 0x43 means 4 columns and 3
                                    // rows.
                                    final byte formatFlags = dis.readByte();
                                    final byte frameCounts = dis.readByte();
                                    
                                    // SPRITE_LOAD_FLAGS
                                    spriteData[ loadIndex ][ 7 ] = ( short )( tmp | formatFlags );
                                    
                                    // SPRITE_MAX_HORIZONTAL_FRAME
                                    spriteData[ loadIndex ][ 2 ] = ( short )( ( frameCounts >> 4 ) & 0xF );
                                    // SPRITE_MAX_VERTICAL_FRAME
                                    spriteData[ loadIndex ][ 3 ] = ( short )( frameCounts & 0xF );
                                    // SPRITE_DEFAULT_POSITION
                                    spriteData[ loadIndex ][ 4 ] = ( short )dis.readByte();
                                    // SPRITE_TRANS_X
                                    spriteData[ loadIndex ][ 5 ] = dis.readShort();
                                    // SPRITE_TRANS_Y
                                    spriteData[ loadIndex ][ 6 ] = dis.readShort();
                                    // SPRITE_FLAGS
                                    spriteData[ loadIndex ][ 8 ] = dis.readShort();
                                    
                                    // Only with 0x0100 are the link id and flip value read;
                                    // otherwise both stay 0.
                                    if ( ( tmp & 0x0100 ) != 0 )
                                    {
                                        // SPRITE_NEXT_ID
                                        spriteData[ loadIndex ][ 10 ] = dis.readShort();
                                        
                                        // REQUIRED_FLIP_DIRECTION
                                        spriteData[ loadIndex ][ 11 ] = ( short )dis.readByte();
                                    }
                                }
                            }
                        }
                        break;
                        
                    case 0x504C: /* PL */
                        dis.skip( sectionSize );
                        break;
                        
                    case 0x414E: /* AN */
                        // Each animation has its own length short followed by length+2 shorts
                        // (delay, loop target, then frames). sectionSize and sectionId are reused
                        // as counters, which is harmless because the outer loop reads a fresh id
                        // next.
                        animations = new short[ dis.readShort() ][];
                        for( loadIndex = 0; loadIndex < animations.length; ++loadIndex )
                        {
                            sectionSize = dis.readShort();
                            animations[ loadIndex ] = new short[ sectionSize + 2 /* header data */ ];
                            for( sectionId = 0; sectionId < sectionSize + 2; ++sectionId )
                            {
                                animations[ loadIndex ][ sectionId ] = dis.readShort();
                            }
                        }
                        break;
                        
                    default:
                        dis.skip( sectionSize );
                        break;
                }
            }
        }
        catch( final Throwable tr )
        {
        }
        finally
        {
            try
            {
                // Reached on every path, including the early returns above.
                is.close();
            }
            catch ( final Throwable tr2 ) {}
        }
    }
    
    /**
     * Only records the request in [9]; images are created or freed by the next loadImages. A
     * negative index or an empty entry is ignored.
     */
    public static void setSpriteFlag( final int index, final boolean selected )
    {
        if ( index < 0 )
        {
            return;
        }
        
        final short[] spriteElement = spriteData[ index ];
        if ( spriteElement == null )
        {
            return;
        }
        
        if ( selected )
        {
            // When this sprite depends on another sprite's image and has none yet, the linked
            // sprite gets bit 0x02 and loses its image, so loadImages, which treats any nonzero
            // state as requested, creates it again for both to use.
            if ( images[ index ] == null
                    && ( spriteElement[ 7 ] & 0x0300 /* SPRITE_SRC_NEXT_SPRITE and SPRITE_REQUIRED_FLIP_DIRECTION */ ) != 0
                    && spriteElement[ 10 ] /* SPRITE_NEXT_ID */ != index )
            {
                spriteData[ spriteElement[ 10 ] /* SPRITE_NEXT_ID */ ][ 9 ] |= 0x02;
                images[ spriteElement[ 10 ] /* SPRITE_NEXT_ID */ ] = null;
            }
            
            spriteElement[ 9 ] |= 0x01;
        }
        else
        {
            // Clearing zeroes the whole state, including a 0x02 set for a dependent sprite, so
            // loadImages will free the image.
            spriteElement[ 9 ] = 0;
        }
    }
    
    public static void setSpritesWithFlagLocked( final int flag, final boolean loadedState )
    {
        int len;
        short[] sprite;
        
        // Walks from the highest id down and applies the request to each sprite whose [8] shares
        // any bit with flag.
        for ( len = spriteData.length; --len >= 0; )
        {
            sprite = spriteData[ len ];
            if ( sprite != null && ( sprite[ 8 ] & flag ) != 0 )
            {
                setSpriteFlag( len, loadedState );
            }
        }
    }
    
    public static void loadImages( final boolean showProgress )
    {
        int loadIndex;
        short[] spriteElement;
        short currentSpriteFlags, currentSpriteState;
        
        int spriteIndex;
        
        // Tiến hành giải phóng nhanh
        for ( loadIndex = 0; loadIndex < images.length; ++loadIndex )
        {
            if ( ( spriteElement = spriteData[ loadIndex ] ) != null && spriteElement[ 9 ] == 0 )
            {
                images[ loadIndex ] = null;// giải phóng
            }
        }
        
        // giải phóng nhanh and chạy garbage collector
        System.gc();
        
        try
        {
            for ( loadIndex = 0; loadIndex < spriteData.length; ++loadIndex )
            {
                if ( ( spriteElement = spriteData[ loadIndex ] ) != null )
                {
                    currentSpriteFlags = spriteElement[ 7 ];
                    currentSpriteState = spriteElement[ 9 ];
                    
                    // not requested or already loaded
                    if ( currentSpriteState == 0 || images[ loadIndex ] != null )
                    {
                        if ( showProgress )
                        {
                            // Progress runs from 33 toward 66 across the sprite list: entry 50 of
                            // 200 reports 50*33/200+33 = 41. Null entries report nothing.
                            HG.setLoadProgress( ( loadIndex * 33 / images.length ) + 33 );
                        }
                        continue;
                    }
                    
                    javax.microedition.lcdui.Image image = null;
                    
                    try
                    {
                        // load its own file, or share the image of another sprite
                        if ( ( currentSpriteFlags & 0x0300 ) == 0
                                || spriteElement[ 10 ] == loadIndex )
                        {
                            image = javax.microedition.lcdui.Image.createImage( getSpritePath( loadIndex ) );
                        }
                        
                        if ( ( currentSpriteFlags & 0x0200 ) != 0 ) // SPRITE_SRC_NEXT_SPRITE
                        {
                            // A copied sprite always takes its source's current image. The source
                            // has a lower index, so this pass has already handled it; the image is
                            // null if the source is not requested.
                            image = images[ spriteElement[ 10 ] ];
                        }
                        // trong khi bật FLIP
                        else if ( ( ( currentSpriteFlags & 0x0100 ) != 0 && spriteElement[ 11 ] != -1 )
                                || forcedIndex != -1 )
                        {
                            // Otherwise a 0x0100 sprite with a flip value other than -1, or any
                            // sprite while forcedIndex is set, uses the linked sprite's image and
                            // creates it from that sprite's file if it is not loaded; the image
                            // made here is not stored under the linked id.
                            spriteIndex = spriteElement[ 10 ];
                            if ( images[ spriteIndex ] == null )
                            {
                                image = javax.microedition.lcdui.Image.createImage( getSpritePath( spriteIndex ) );
                            }
                            else
                            {
                                image = images[ spriteIndex ];
                            }
                        }
                    }
                    
                    catch( final Throwable tr )
                    {
                    }
                    
                    // A failed createImage is swallowed above, leaving image null and the cell
                    // size unchanged, and the pass continues with the next sprite.
                    if ( image != null )
                    {
                        // The cell size is the image size divided by the grid counts: a 64x48
                        // image with 4 columns and 3 rows gives 16x16. A zero count throws, and
                        // the outer catch ends the pass.
                        spriteElement[ 0 ] = ( short )( image.getWidth() / spriteData[ loadIndex ][ 2 ] );
                        spriteElement[ 1 ] = ( short )( image.getHeight() / spriteData[ loadIndex ][ 3 ] );
                    }
                    
                    // đặt hình ảnh
                    images[ loadIndex ] = image;
                    
                    if ( showProgress )
                    {
                        // Điểm của tiến trình
                        HG.setLoadProgress( ( loadIndex * 33 / images.length ) + 33 );
                    }
                }
            }
        }
        
        catch( final Throwable tr )
        {
        }
        
        finally
        {
            // đặt lại ép buộc hình index
            forcedIndex = -1;
        }
    }
    
    private static String getSpritePath( final int spriteIndex )
    {
        String fullPath = null;
        
        // Zero-pads the id to three digits after a slash: 7 gives "/007" and 42 gives "/042".
        if ( spriteIndex < 10 )
        {
            fullPath = "/" + "00" + spriteIndex;
        }
        else if ( spriteIndex < 100 )
        {
            fullPath = "/" + '0' + spriteIndex;
        }
        else
        {
            fullPath = "/" + spriteIndex;
        }
        
        // The file type comes from the low 4 bits of [7] for the given id: 0 adds .png, 1 adds
        // .jpg, and other values add no extension.
        switch ( spriteData[ spriteIndex ][ 7 ] & 0xF )
        {
            case 0:
                fullPath += ".png";
                break;
                
            case 1:
                fullPath += ".jpg";
                break;
        }
        
        return fullPath;
    }
    
    public static boolean hasSprite( final int index )
    {
        // Throws for an id outside the table; an id whose IT byte was -1 gives false.
        return spriteData[ index ] != null;
    }
    
    public static int getSpriteWidth( final int id )
    {
        return spriteData[ id ][ 0 ];
    }
    
    public static int getSpriteHeight( final int id )
    {
        return spriteData[ id ][ 1 ];
    }
    
    public static int getSpriteValue( final int id, final int valueIndex )
    {
        // Raw access to any of the 12 descriptor slots listed at spriteData.
        return spriteData[ id ][ valueIndex ];
    }
    
    private static int decodeFrame( final int frameId )
    {
        // bit 0x4000 marks an index into the frame table
        return ( frameId & 0x4000 ) == 0 ? -1 : ( frameId & 0x3FFF );
    }
    
    public static int spriteIndexOf( final int spriteId, final int frameId )
    {
        // Returns spriteId as given, whatever frameId is.
        return spriteId;
    }
    
    public static int getFrameWidth( final int spriteId, final int frameId )
    {
        final int frameIndex = decodeFrame( frameId );
        int width = 0;
        
        // A packed id, or a table frame whose width is 0 (a cell-indexed frame), falls back to the
        // sprite's cell width.
        if ( frameIndex == -1 || ( width = frameData[ frameIndex * 7 ] ) == 0 )
        {
            width = spriteData[ spriteId ][ 0 ];
        }
        
        return width;
    }
    
    public static int getFrameHeight( final int spriteId, final int frameId )
    {
        final int frameIndex = decodeFrame( frameId );
        int height = 0;
        
        if ( frameIndex == -1
                || ( height = frameData[ frameIndex * 7 + 1 ] ) == 0 )
        {
            height = spriteData[ spriteId ][ 1 ];
        }
        
        return height;
    }
    
    public static int getFrameValue( final int frameId, final int valueIndex )
    {
        final int frameIndex = decodeFrame( frameId );
        // valueIndex follows the 7-short layout, with 0 as width and 6 as transform; packed ids
        // give -1.
        return frameIndex != -1 ? frameData[ frameIndex * 7 + valueIndex ] : -1;
    }
    
    /**
     * Draws sprite 161 at dx plus its translation; the y position is the sprite's own translation.
     *
     * @param g
     * @param dx
     * @param dy not used
     * @param anchor not used
     */
    public static void drawOverlay( final javax.microedition.lcdui.Graphics g, final int dx, final int dy, int anchor )
    {
        final javax.microedition.lcdui.Image image = images[ 161 ];
        if ( image != null )
        {
            final short[] spriteElement = spriteData[ 161 ];
            // Draws the whole image, not a cell, and passes the stored default anchor [4] straight
            // to drawImage.
            g.drawImage( image, spriteElement[ 5 ] + dx,
                spriteElement[ 6 ], spriteElement[ 4 ] );
        }
    }
    
    /**
     * Vẽ các sprite với default frame
     */
    public static void drawSprite(
        final javax.microedition.lcdui.Graphics g, final int x, final int y, final int id, final int frameIndex )
    {
        // Passing anchor 0 makes drawSpriteFrame use the sprite's default anchor.
        drawSpriteFrame( g, x, y, id, frameIndex, /* SPRITE_DEFAULT_POSITION */ 0 );
    }
    
    /**
     * Vẽ các sprite
     * @param g
     * @param x
     * @param y
     * @param spriteId index của sprite
     * @param frameId if bit 0x4000 is set, the low 14 bits index the frame table;
     * 				otherwise ( transform << 8 ) | ( frame_Y << 4 ) | ( frame_X )
     * @param anchor 0 uses the sprite's default anchor
     */
    public static void drawSpriteFrame(
        final javax.microedition.lcdui.Graphics g, int x, int y, final int spriteId, final int frameId, final int anchor )
    {
        if ( spriteId == -1 )
        {
            return;
        }
        
        final javax.microedition.lcdui.Image image = images[ spriteId ];
        // An id of -1, an unloaded image, or a frameId of -1 draws nothing.
        if ( image == null || frameId == -1 )
        {
            return;
        }
        
        final short[] spriteElement = spriteData[ spriteId ];
        final int frameIndex = decodeFrame( frameId );
        // Anchor 0 means the sprite's default from [4]; if that is also 0, no anchor shift is
        // applied and x, y is the top-left corner.
        final int tmpAnchor = anchor == 0 ? spriteElement[ /* SPRITE_DEFAULT_POSITION*/ 4 ] : anchor;
        int width = 0, height = 0, srcX = 0, srcY = 0;
        int transform;
        
        // use the frame table entry
        if ( frameIndex != -1 )
        {
            final int index2 = frameIndex * 7;
            
            srcX = frameData[ index2 + 2 /* SPRITE_FRAME_SRC_X */ ];
            srcY = frameData[ index2 + 3 /* SPRITE_FRAME_SRC_Y */ ];
            
            width = frameData[ index2 /* SPRITE_FRAME_WIDTH */ ];
            height = frameData[ index2 + 1 /* SPRITE_FRAME_HEIGHT*/ ];
            
            transform = frameData[ index2 + 6 /* SPRITE_FRAME_TRANSFORM */ ];
            
            x += frameData[ index2 + 4 /* SPRITE_FRAME_TX*/ ];
            y += frameData[ index2 + 5 /* SPRITE_FRAME_TY */ ];
            
            // no size given: src is a cell of the sprite grid
            if ( width == 0 )
            {
                width = spriteElement[ 0 ];
                height = spriteElement[ 1 ];
                
                srcX = width * srcX;
                srcY = height * srcY;
            }
        }
        
        else
        {
            // 4-bit chữ số đơn
            width = frameId & 0xF;
            height = ( frameId >> 4 ) & 0xF;
            transform = ( frameId >> 8 ) & 0xF;
            
            srcX = spriteElement[ 0 ] * width;
            srcY = spriteElement[ 1 ] * height;
            
            width = spriteElement[ 0 ];
            height = spriteElement[ 1 ];
        }
        
        // Bits 1, 8, 2 and 32 match the MIDP Graphics HCENTER, RIGHT, VCENTER and BOTTOM values,
        // with centering winning over right or bottom. A 16x16 frame with anchor 33 moves by -8
        // and -16.
        if ( tmpAnchor != 0 )
        {
            // H
            if ( ( tmpAnchor & /* ANCHOR_HCENTER */ 1 ) != 0 )
            {
                x -= width >> 1;
            }
            else if ( ( tmpAnchor & /* ANCHOR_RIGHT */ 8 ) != 0 )
            {
                x -= width;
            }
            
            // V
            if ( ( tmpAnchor & /* ANCHOR_VCENTER */ 2 ) != 0 )
            {
                y -= height >> 1;
            }
            else if ( ( tmpAnchor & /* ANCHOR_BOTTOM */ 32 ) != 0 )
            {
                y -= height;
            }
        }
        
        // The sprite's own offset is added after anchoring, so it is the same for every anchor.
        x += spriteElement[ 5 /* SPRITE_TRANS_X */ ]; // add vào position phổ biến
        y += spriteElement[ 6 /* SPRITE_TRANS_Y */ ]; // add vào position phổ biến
        
        // skip frames that are off screen
        if ( x > screenWidth - g.getTranslateX()
                || y > screenHeight - g.getTranslateY()
                || x + width - g.getTranslateX() < 0
                || y + height - g.getTranslateY() < 0 )
        {
            return;
        }
        
        // TOP|LEFT because all anchoring has already been applied to x and y.
        g.drawRegion(
            image,
            srcX, srcY,
            width, height,
            transform, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
    }
    
    public static final void drawPackedTile(
        final javax.microedition.lcdui.Graphics g, final int x, final int y, final int spriteId, final int tileId )
    {
        // Uses the same packed layout as drawSpriteFrame but applies no anchor, sprite offset or
        // off-screen test.
        final int transform = ( tileId >> 8 ) & 0xf;
        final int fy = ( tileId >> 4 ) & 0xf;
        final int fx = tileId & 0xf;
        
        if ( spriteId != -1 )
        {
            final javax.microedition.lcdui.Image image = images[ spriteId ];
            final short[] spriteData2 = spriteData[ spriteId ];
            
            if ( image != null )
            {
                final short frameWidth = spriteData2[0];
                final short frameHeight = spriteData2[1];
                
                g.drawRegion(
                    image,
                    frameWidth * fx,
                    frameHeight * fy,
                    frameWidth, frameHeight, transform, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
            }
        }
    }
    
    /**
     * Uses five shorts of animInfo from index: [0] the animation id, [1] the position in the row,
     * [2] a time read but not written here, [3] the next change time, and [4] the current frame
     * id. Example: time 1000 and delay 150 give [3]=1150, [4]=anim[2] and [1]=2. With animIndex -1
     * only [0] is written.
     */
    public static void startAnimation( final short[] animInfo, final int index, final int animIndex )
    {
        if ( animIndex != -1 )
        {
            final short[] anim = animations[ animIndex ];
            final int firstObjIndex = anim[ 0 ]; /* time */

            // set first frame index
            animInfo[ index + 4 ] = anim[ 2 /* second object */ ];

            // set the next time for changing frame
            if ( firstObjIndex != -1 )
            {
                animInfo[ index + 3 ] = ( short ) ( animInfo[ index + 2 ] + firstObjIndex );
            }

            /* start from second object */
            animInfo[ index + 1 ] = 2;
        }

        /* set animation index */
        animInfo[ index ] = ( short ) animIndex;
    }

    /**
     * Steps to the next frame but never reads or updates the time slots, so the caller decides
     * when to step.
     */
    public static void advanceAnimation( final short[] animInfo, final int index )
    {
        final int animIndex = animInfo[ index ];

        if ( animIndex != -1 )
        {
            final short[] anim = animations[ animIndex ];
            final short nextObjIndex = ( short ) ( animInfo[ index + 1 ] + 1 );
            int nextAnim;

            /* repeat end frame? */
            if ( nextObjIndex >= anim.length )
            {
                /* find the repeat frame */
                if ( ( nextAnim = anim[ 1 /* loop to */ ] ) != animIndex )
                {
                    startAnimation( animInfo, index, nextAnim );
                    return;
                }

                // new frame info
                animInfo[ index + 1 ] = 2; // last visited frame
                animInfo[ index + 4 ] = anim[ 2 /* second object */ ];

                return;
            }

            // new frame info
            animInfo[ index + 4 ] = anim[ nextObjIndex /* frameId */ ];
            animInfo[ index + 1 ] = nextObjIndex; // last visited frame
        }
    }
    
    public static void drawText(
        final javax.microedition.lcdui.Graphics g, int x, int y,
        String text, final int fontIndex, final int anchor, final int flag, final int bgColor, final int frColor )
    {
        if ( text == null )
        {
            return;
        }
        
        javax.microedition.lcdui.Font font = null;
        
        // With -1 the default font is used with no metric offsets; any other index must be valid
        // for fontMetrics even though getFont would fall back.
        if ( fontIndex == -1 )
        {
            font = javax.microedition.lcdui.Font.getDefaultFont();
        }
        else
        {
            font = getFont( fontIndex );
            x += fontMetrics[ fontIndex ][ 0 ];
            y += fontMetrics[ fontIndex ][ 1 ];
        }
        
        // canh x
        if ( ( anchor & /* ANCHOR_HCENTER */ 1 ) != 0 )
        {
            x -= stringWidth( text, font ) >> 1;
        }
        else if ( ( anchor & /* ANCHOR_RIGHT */ 8 ) != 0 )
        {
            x -= stringWidth( text, font );
        }
        
        // canh theo chiều y
        if ( ( anchor & /* ANCHOR_VCENTER */ 2 ) != 0 )
        {
            // getFontHeight(-1) gives the default font's height, so vertical anchoring also works
            // for -1.
            y -= getFontHeight( fontIndex ) >> 1;
        }
        else if ( ( anchor & /* ANCHOR_BOTTOM */ 32 ) != 0 )
        {
            y -= getFontHeight( fontIndex );
        }
        
        // bước 1: chọn font
        selectFont( g, fontIndex );
        
        // Flags 1 and 2 draw their effect in frColor and then fall through to the main text drawn
        // in bgColor; flag 3 draws a bgColor shadow under frColor text and returns; any other flag
        // draws the plain text in bgColor.
        switch ( flag )
        {
            case 1: // outline
            {
                // The pre-increment also moves the final draw, so outlined text sits one pixel
                // right of the anchored position.
                final int tmpX = ++x;
                g.setColor( frColor );
                g.drawString( text, tmpX - 1, y - 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX + 1, y - 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX + 1, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX - 1, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX, y - 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX - 1, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.drawString( text, tmpX + 1, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                break;
            }
            
            case 2: // shadow
                g.setColor( frColor );
                g.drawString( text, x + 1, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                break;
                
            case 3: //复合
                g.setColor( bgColor );
                g.drawString( text, x + 1, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                g.setColor( frColor );
                g.drawString( text, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
                return;
        }
    
        g.setColor( bgColor );
        g.drawString( text, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT );
    }
        
    public static int drawNumber(
        final javax.microedition.lcdui.Graphics g, int x, int y,
        int number, final int anchor, final int font )
    {
        int tmp;
        int tmp2;
        
        boolean isNegative = false;
        // A font of -1 uses the width of "0" and the height of font 0. Otherwise the sprite's
        // cells are used: columns 0..9 are the digits and column 10 is the minus sign.
        final int cellWidth = font != -1 ? spriteData[ font ][ 0 ] : stringWidth( "0", getFont( 0 ) );
        final int cellHeight = font != -1 ? spriteData[ font ][ 1 ] : getFontHeight( 0 );
        
        final int incSize = -cellWidth; // reduce x position
        // Starts at 2 and grows by one cell per digit and for the sign; 345 with 8-pixel cells
        // returns 26, and -345 returns 34.
        int width = 2;                 // mặc đinh là cách 2px
        
        // giá trị âm
        if ( number < 0 )
        {
            number = 0 - number;
            isNegative = true;
        }
        
        // Digits are drawn from the last one leftward, so with the right anchor x is the right
        // edge and the last digit starts one cell left of it.
        if ( ( anchor & /* ANCHOR_RIGHT */ 8 ) != 0 )
        {
            x += incSize;
        }
        
        else
        {
            tmp = number;
            tmp2 = 0;
            
            if ( font != -1 )
            {
                // tính toán chiều rộng of digits
                while ( ( tmp /= 10 ) > 0 )
                {
                    tmp2 += cellWidth;
                }
            }
            else
            {
                while ( ( tmp /= 10 ) > 0 )
                {
                    tmp2 += cellWidth;
                }
            }
            
            // With the left anchor x moves right by all but one digit, so the first digit lands at
            // the original x: for 345 with 8-pixel cells, tmp2 is 16 and the digits sit at x, x+8,
            // x+16. With the center anchor x moves by (16-8)/2=4, spanning x-12..x+12. The sign is
            // not counted in either shift.
            if ( ( anchor & /* ANCHOR_LEFT */ 4 ) != 0 )
            {
                x += tmp2;
            }
            else if ( ( anchor & /* ANCHOR_HCENTER */ 1 ) != 0 )
            {
                x += ( tmp2 - cellWidth ) / 2;
            }
        }
        
        // canh theo chiều y
        if ( ( anchor & /* ANCHOR_BOTTOM */ 32 ) != 0 )
        {
            y -= cellHeight;
        }
        else if ( ( anchor & /* ANCHOR_VCENTER */ 2 ) != 0 )
        {
            y -= cellHeight / 2;
        }
        
        // Font 0 is applied even when sprite digits are drawn.
        selectFont( g, 0 ); // default font
        
        // digits are drawn right to left; the first one is always drawn
        do
        {
            tmp2 = number % 10;
            number /= 10;
            width += cellWidth;
            
            if ( font != -1 )
            {
                // The digit is a packed frame id (column = digit, row 0); anchor 20 has none of
                // the bits drawSpriteFrame tests, so no shift is applied.
                drawSpriteFrame( g, x, y, font, tmp2, /* TOP | LEFT */ 20 );
                x += incSize;
            }
            else
            {
                g.drawChar( ( char ) ( tmp2 + '0' ), x, y, /* ANCHOR_TOP | ANCHOR_LEFT */ 20 );
                x += incSize;
            }
        }
        while ( number > 0 );

        if ( isNegative )
        {
            if ( font != -1 )
            {
                // vẽ dấu -
                drawSpriteFrame( g, x, y, font, 10, /* TOP | LEFT */ 20 );
            }
            else
            {
                g.drawChar( '-', x, y, /* TOP | LEFT */ 20 );
            }
            
            width += cellWidth;
        }
        
        return width;
    }
    
    public static int[] initTextBox(
        int[] ta, final String text,
        final int fontId, final int x, final int y, final int len,
        final int lineSpace, final int textAlign,
        final int shadow, final int shadowColor, final int textColor )
    {
        // Reuses the caller's array when given, so one 13-int record can be reinitialised in
        // place.
        if ( ta == null )
        {
            ta = new int[ 13 ];
        }
        
        // init
        ta[ 0 ] = x;
        ta[ 1 ] = y;
        ta[ 2 ] = len;
        // Slot 3 is used by drawTextBox as the box height; a lineSpace of 0 or less gives the font
        // height plus 2.
        ta[ 3 ] = lineSpace >  0 ? lineSpace : getFontHeight( fontId ) + 2;
        ta[ 4 ] = stringWidth( text, getFont( fontId ) );
        ta[ 5 ] = getFontHeight( fontId );
        
        ta[ 6 ] = 0; // scroll offset
        // Text wider than the box scrolls 2 pixels per visible draw and loses its center and right
        // alignment bits (mask ~0x9), so it starts left-aligned.
        ta[ 7 ] = ta[ 4 ] > len ? 2 : 0; // scroll step
        ta[ 8 ] = ta[ 4 ] > len ? textAlign & ~0x9 /* ANCHOR_HCENTER | ANCHOR_RIGHT */ : textAlign;
        ta[ 9 ] = shadow;
        ta[ 10 ] = shadowColor;
        ta[ 11 ] = textColor;
        // drawTextBox takes 100 off this on each visible draw, so scrolling starts after 10 such
        // draws.
        ta[ 12 ] = 1000; // start delay
        
        // set offset
        if ( ta[ 4 ] <= ta[ 2 ] )
        {
            // if canh by h ==> set offset
            if ( ( ta[ 8 ] & 1/* ANCHOR_HCENTER */ ) != 0 )
            {
                ta[ 6 ] = -( ta[ 2 ] / 2 );
            }
            if ( ( ta[ 8 ] & 8/* ANCHOR_RIGHT */ ) != 0 )
            {
                ta[ 6 ] = -ta[ 2 ];
            }
        }

        return ta;
    }
        
    public static void drawTextBox(
        final javax.microedition.lcdui.Graphics g, final int[] ta, final String text, final int fontIndex )
    {
        final int x = ta[0];
        final int y = ta[1];
        final int oh2 = ta[2];
        final int oh1 = ta[3];

        int offset = ta[6];
        
        int _x = x;
        int _y = y;
        int _h = oh1;

        // canh giữa
        if ( ( ta[ 8 ] & 2 ) != 0 /* ANCHOR_VCENTER */ )
        {
            _y -= oh1 / 2;
        }
        
        // ok, just sure what is current clip
        final int preClipY = g.getClipY();
        final int preClipHeight = g.getClipHeight() + preClipY;

        // clip
        if ( preClipY > _y )
        {
            final int diff = preClipY - _y;
            _y += diff;
            _h -= diff;
        }
        if ( preClipHeight < _y + _h )
        {
            _h -= _y + _h - preClipHeight;
        }

        // set clip
        if ( _h > 0 )
        {
            // The clip is left set to the box on return; callers that need their own clip must set
            // it again.
            g.setClip( _x, _y, oh2, _h );
            drawText(
                g, x - offset, y, text, fontIndex,
                ta[ 8 ],
                ta[ 9 ], // shadow
                ta[ 10 ], // shadowColor
                ta[ 11 ] // textColor
                );
        
            // text animation
            // param 12 ==> start delay
            if ( ta[ 12 ] > 0 )
            {
                ta[ 12 ] -= 100;
            }
            else if ( ( offset += ta[ 7 ] ) > ta[ 4 ] )
            {
                offset = -ta[ 2 ];
            }
            
            ta[ 6 ] = offset;
        }
    }
}
