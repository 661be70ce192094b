/*
 * Represents one cell's occupant on a grid-based board as a small state machine: update() advances
 * it one step and paint() draws it according to its state. The Board supplies geometry (cellSize,
 * originX/originY, grid), random numbers and tile drawing. Animal reports back through canFall,
 * moveAnimal, markTile, isColumnSettled and onAnimalDone. A kind of -1 marks an empty cell, which
 * paint() skips. A sliding occupant moves down in fixed pixel steps, then hands its kind to the
 * cell below and empties itself.
 */
package SyvoLin;

import javax.microedition.lcdui.Graphics;

public class Animal {
    /**
     * These codes are stored in the int field state, which is changed by update(), setState() and
     * the lifecycle methods.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_SLIDE = 2;
    public static final byte STATE_HELD = 3;
    public static final byte STATE_FLY = 4;
    public static final byte STATE_DEAD = 5;

    private int state;
    private int row;
    private int col;
    private int kind;
    private int posX;
    private int posY;
    /**
     * Pixels already travelled within the current slide step; update() compares it against the
     * cell height.
     */
    private int stepOffset;
    /**
     * Set to 12 in the static block; used as the per-update slide distance and to scale OFFSETS.
     */
    private static int TILE_SIZE;
    private boolean highlighted;
    private Board board;
    /**
     * Countdown that starts at 29; paint() shows timer / 3, so 29 appears as 9.
     */
    private int timer;
    private boolean showBubble;
    /**
     * Row of OFFSETS used as the flight acceleration, chosen by board.randomInt(5) in
     * startFlying().
     */
    private int dirIndex;
    private int velX;
    private int velY;
    private int waitCounter;
    private long key;

    /**
     * Per-direction {dx, dy} pairs; update() adds half of the chosen pair to the velocity on every
     * flying step.
     */
    private static int[][] OFFSETS;

    public Animal( int row, int col, int kind, Board board )
    {
        highlighted = false;
        timer = 29;
        showBubble = false;
        dirIndex = 0;
        velX = 0;
        velY = 0;
        waitCounter = 0;
        key = 0;

        this.board = board;
        this.kind = kind;
        // An empty cell (kind -1) starts idle, and any real kind starts walking.
        this.state = (this.kind == -1) ? STATE_IDLE : STATE_WALK;
        this.row = row;
        this.col = col;

        resetPosition();
    }

    void resetPosition()
    {
        // x grows from originX by column, while y is measured upward from originY so the last grid
        // row sits at originY; with 20 rows, row 18 lands one cell height above originY.
        posX = col * board.cellSize[0] + board.originX;
        posY = board.originY - (board.grid.length - 1 - row) * board.cellSize[1];
        // Clearing the step offset lets the next slide start from the top of the cell.
        stepOffset = 0;
    }

    long getKey()
    {
        return key;
    }

    /**
     * Empty cells are ignored; an occupied one blinks in the dead state and is emptied after 7
     * updates.
     */
    void startWait()
    {
        if( kind != -1 )
        {
            waitCounter = 0;
            state = STATE_DEAD;
        }
    }

    void respawn( int col, int row, int kind, boolean showBubble )
    {
        // The held state has no update step, so it holds until setState changes it.
        state = STATE_HELD;
        this.showBubble = showBubble;
        this.kind = kind;
        this.col = col;
        this.row = row;

        resetPosition();
    }

    void startFlying()
    {
        // Velocity is zeroed so the flight starts from rest.
        velX = 0;
        velY = 0;
        dirIndex = board.randomInt( 5 );

        state = STATE_FLY;
    }

    /**
     * Restarts the countdown and drops the highlight, and an empty kind also loses its bubble and
     * becomes idle.
     */
    void reinit( int kind, boolean isBubble )
    {
        this.showBubble = isBubble;
        this.kind = kind;
        timer = 29;

        if( this.kind == -1 )
        {
            this.showBubble = false;
            state = STATE_IDLE;
        }
        else
        {
            state = STATE_WALK;
        }

        highlighted = false;
        resetPosition();
    }

    void activateBubble()
    {
        showBubble = true;
    }

    boolean isBubbleShown()
    {
        return showBubble;
    }

    int getKind()
    {
        return kind;
    }

    /**
     * Delegates to the board, which maps the kind to the tile type that paintBubble() switches on.
     */
    int getTileType()
    {
        return board.tileTypeOf( kind );
    }

    void paintBubble( Graphics g )
    {
        int yOffset;

        if( showBubble )
        {
            yOffset = 0;

            if( state == STATE_HELD )
            {
                // Held tiles are drawn scrollOffset rows higher, so the bubble is shifted the same
                // amount to stay on its tile.
                yOffset = -board.scrollOffset * board.cellSize[1];
            }

            // Type 2 puts the bubble half a cell above the tile and type 3 half a cell below; with
            // cellSize[1] = 24, type 2 draws at posY - 10. Other types draw no bubble.
            switch( getTileType() )
            {
                case 2:
                    board.drawTile( g, posX, posY + 2 + yOffset - board.cellSize[1] / 2, 41 );
                    break;

                case 3:
                    board.drawTile( g, posX, posY + 2 + yOffset + board.cellSize[1] / 2, 41 );
                    break;
            }
        }
    }

    void paint( Graphics g )
    {
        // Empty cells draw nothing, whatever their state.
        if( kind == -1 )
        {
            return;
        }

        switch( state )
        {
            case STATE_WALK:
            case STATE_SLIDE:
            case STATE_FLY:
                if( highlighted )
                {
                    // The random y offset makes a highlighted tile jitter from frame to frame.
                    board.drawTile( g, posX, posY + board.randomInt( 2 ), kind );

                    // On row 18 the remaining countdown is drawn only on even frames, so it
                    // blinks.
                    if( row == 18 && board.frameCounter[0] % 2 == 0 )
                    {
                        board.zooCanvas.drawNumber( g, posX + 10, posY + 4, Integer.toString( timer / 3 ), false, board.bounds );
                    }
                }
                else
                {
                    board.drawTile( g, posX, posY, kind );
                }
                break;

            case STATE_HELD:
                // Held tiles are drawn 2 pixels right and scrollOffset rows higher than their
                // cell.
                board.drawTile( g, posX + 2, posY - board.scrollOffset * board.cellSize[1], kind );
                break;

            case STATE_DEAD:
                // Drawing only on even frames makes a dead tile blink.
                if( board.frameCounter[0] % 2 == 0 )
                {
                    board.drawTile( g, posX, posY, kind );
                }
                break;
        }
    }

    void setState( int newState )
    {
        state = newState;
    }

    int getState()
    {
        return state;
    }

    int getCol()
    {
        return col;
    }

    int getRow()
    {
        return row;
    }

    int getPosY()
    {
        return posY;
    }

    int getPosX()
    {
        return posX;
    }

    void move( int dx, int dy )
    {
        posX += dx;
        posY += dy;
    }

    /**
     * Records one full step as already travelled and moves the tile down by the same amount.
     */
    void advanceTile()
    {
        stepOffset = TILE_SIZE;
        posY = posY + TILE_SIZE;
    }

    void setHighlighted( boolean selected )
    {
        highlighted = true;
    }

    void update()
    {
        switch( state )
        {
            case STATE_WALK:
                // When the cell below is free, the slide state moves the animal down into it.
                if( board.canFall( col, row + 1 ) )
                {
                    state = STATE_SLIDE;
                    stepOffset = 0;
                }

                // Starting the countdown resets timer to 29 and decrements it, and the block below
                // decrements it again, so the first highlighted update leaves 27.
                if( state == STATE_WALK && row <= 13 && !highlighted )
                {
                    highlighted = true;
                    timer = 29;
                    timer--;
                    board.markTile( row, col, true );
                }

                if( highlighted )
                {
                    timer--;

                    // The countdown is cancelled and reset whenever isColumnSettled reports
                    // false for this column.
                    if( !board.isColumnSettled( col ) )
                    {
                        highlighted = false;
                        timer = 29;
                    }

                    // When the countdown runs out, the board is flagged as won and notified;
                    // resetting to 29 repeats this every 29 updates while the tile stays
                    // highlighted.
                    if( timer <= 0 )
                    {
                        board.levelWon = true;
                        board.onAnimalDone();
                        timer = 29;
                    }
                }
                break;

            case STATE_SLIDE:
                // Moves 12 pixels per update until the next step would reach the cell height; with
                // cellSize[1] = 24 it moves once, then hands off on the following update.
                if( stepOffset + TILE_SIZE < board.cellSize[1] )
                {
                    stepOffset += TILE_SIZE;
                    posY += TILE_SIZE;
                }
                else
                {
                    // The kind and bubble pass to the cell below, and this cell is emptied and
                    // repositioned by reinit().
                    board.moveAnimal( col, row + 1, kind, showBubble );
                    reinit( -1, false );
                    stepOffset = 0;
                }
                break;

            case STATE_FLY:
                // Velocity grows by half the direction offset each step, so dirIndex 2 makes posY
                // change by -6, then -12, then -18.
                velX += OFFSETS[dirIndex][0] / 2;
                velY += OFFSETS[dirIndex][1] / 2;
                posX += velX;
                posY += velY;

                if( posX > board.bounds[2] || posX < 0 || posY > board.bounds[3] || posY < 0 )
                {
                    // Idle is not handled by paint(), so a tile that leaves the bounds stops being
                    // drawn.
                    state = STATE_IDLE;
                }
                break;

            case STATE_DEAD:
                // The counter reaches 6 after 6 updates, and the 7th update empties the cell.
                if( waitCounter < 6 )
                {
                    waitCounter++;
                }
                else
                {
                    waitCounter = 0;
                    reinit( -1, false );
                }
                break;
        }
    }

    static {
        // TILE_SIZE must be set before OFFSETS is built, because the table entries read it.
        TILE_SIZE = 12;

        OFFSETS = new int[][] {
                { -TILE_SIZE, 0 },                  // West
                { -TILE_SIZE / 2, -TILE_SIZE / 2 }, // North West
                { 0, -TILE_SIZE },                  // North
                { TILE_SIZE / 2, -TILE_SIZE / 2 },  // North East
                { TILE_SIZE, 0 },                   // East
                { TILE_SIZE / 2, -TILE_SIZE / 2 },  // North East
                { 0, TILE_SIZE },                   // South
                { -TILE_SIZE / 2, TILE_SIZE / 2 }   // South West
        };
    }
}
