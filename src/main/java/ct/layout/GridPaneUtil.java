/*
 * Adds rows to one GridPane in order and removes rows from any grid. An instance counts from row 0
 * and knows only the rows it has added itself, so using removeRow on its grid does not change
 * where the next row goes.
 */
package ct.layout;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/** Row edits on a GridPane whose children carry explicit row indexes; an instance appends rows to one grid. */
public final class GridPaneUtil {

    private final GridPane gridPane;
    private int nextRow;

    public GridPaneUtil(GridPane gridPane) {
        this.gridPane = gridPane;
    }

    public GridPane getGridPane() {
        return gridPane;
    }

    /** Adds the nodes as the next row, one column each. */
    public void addRow(Node... nodes) {
        // The counter moves one row per call, even when no nodes are given.
        gridPane.addRow(nextRow++, nodes);
    }

    /** Adds the node as the next row, spanning every column. */
    public void addSpanningRow(Node node) {
        // GridPane.REMAINING makes the node span from column 0 to the last column.
        gridPane.add(node, 0, nextRow++, GridPane.REMAINING, 1);
    }

    /** Removes the nodes placed in the row and moves the rows below it up by one. */
    public static void removeRow(GridPane grid, int row) {
        // Removing first and then shifting matters. With rows 0, 1 and 2 and row 1 removed, the
        // old row 2 nodes move to row 1 and nothing lands on a removed node's place.
        grid.getChildren().removeIf(node -> rowOf(node) == row);
        for (Node node : grid.getChildren()) {
            if (rowOf(node) > row) {
                GridPane.setRowIndex(node, rowOf(node) - 1);
            }
        }
    }

    private static int rowOf(Node node) {
        Integer row = GridPane.getRowIndex(node);
        // A node with no row index sits in row 0, matching GridPane's own default, so it is
        // removed when row 0 is.
        return row == null ? 0 : row;
    }
}
