/**
 * Holds a tile map of mapWidth by mapHeight shorts, the image banks for its tiles and a 12-int
 * layout. The layout holds the map size in cells at 0 and 1, the cell size at 2 and 3, zeros at 4
 * and 5, ones at 6 and 7, the products of map and cell sizes at 8 and 9 (20 cells of 16 give 320),
 * and Integer.MAX_VALUE at 10 and 11.
 */
final class TileLayer
{
    protected int scrollX;
    protected int scrollY;
    protected int tileWidth;
    protected int tileHeight;
    protected int viewX;
    protected int viewY;
    protected int offsetX;
    protected int offsetY;
    protected int cellWidth;
    protected int cellHeight;
    protected int minCellX;
    protected int minCellY;
    protected ImageBank[] tileImages;
    protected short[] tileMap;
    protected int[] layout;

    public TileLayer(int mapWidth, int mapHeight, ImageBank[] tiles, int reserved, int cellW, int cellH)
    {
        this.tileImages = tiles;
        this.tileMap = new short[mapWidth * mapHeight];
        this.layout = new int[12];
        this.layout[0] = mapWidth;
        this.layout[1] = mapHeight;
        this.layout[2] = cellW;
        this.layout[3] = cellH;
        this.layout[5] = (this.layout[4] = 0);
        this.layout[7] = (this.layout[6] = 1);
        this.layout[8] = mapWidth * cellW;
        this.layout[9] = mapHeight * cellH;
        this.layout[10] = Integer.MAX_VALUE;
        this.layout[11] = Integer.MAX_VALUE;
    }
}
