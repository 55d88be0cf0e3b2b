/*
 * Mutable public holder for one cell's row, column and sheet indices.
 */
package app.flow.step;

public class CellPosition {
	public int row;
	public int column;
  public int sheet;
	
	public CellPosition(int row, int col, int sheet)
	{
		this.row = row;
		this.column = col;
    this.sheet = sheet;
	}
}
