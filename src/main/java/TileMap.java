/*
 * Wraps a TiledLayer whose cells are filled at construction from a row-major byte array; paintAt
 * paints it shifted by an offset without changing its stored position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap extends TiledLayer
{
  /**
   * Cell values are read as unsigned bytes, so tile indexes run from 0 to 255; null leaves the
   * cells as TiledLayer created them.
   */
  public final void fillCells(int columns, int rows, Image tileset, int tileWidth, int tileHeight, byte[] cellData) {
    int cellIndex = 0;
    if (cellData != null)
      for (int y = 0; y < rows; y++)
        for (int x = 0; x < columns; x++)
          setCell(x, y, cellData[cellIndex++] & 0xFF);
  }

  public final void paintAt(Graphics g, int x, int y) {
    int originalX = getX();
    int originalY = getY();
    setPosition(originalX + x, originalY + y);
    super.paint(g);
    setPosition(originalX, originalY);
  }

  public TileMap(int columns, int rows, Image tileset, int tileWidth, int tileHeight, byte[] cellData) {
    super(columns, rows, tileset, tileWidth, tileHeight);
    fillCells(columns, rows, tileset, tileWidth, tileHeight, cellData);
  }
}
