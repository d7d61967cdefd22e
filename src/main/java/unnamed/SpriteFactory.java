package unnamed;

import game2.HG;

/**
 * Builds configured ItemList widgets with their properties 101 and 103,
 * command bindings and margins.
 */
public final class SpriteFactory {

    /**
     * Creates a configured ItemList widget with the given property values
     * and commands (-1 leaves a command unset), lays it out and adds it to
     * the display.
     */
    public static ItemList createList(int textId, int titleId, int primaryCommand, int actionCommand, int secondaryCommand) {
        ItemList widget;
        (widget = new ItemList()).mode = 6;
        widget.opaque = false;
        widget.addItem(103, titleId, 1);
        widget.addItem(101, textId, 1);
        if (primaryCommand != -1) {
            widget.primaryCommand = primaryCommand;
            widget.primaryFlag = 1;
        }
        if (secondaryCommand != -1) {
            widget.secondaryCommand = secondaryCommand;
            // The secondary flag is set to 0, while the primary flag is set to 1.
            widget.secondaryFlag = 0;
        }
        if (actionCommand != -1) {
            widget.actionCommand = actionCommand;
        }
        widget.marginLeft = widget.marginRight = 5;
        // Each vertical margin is a sixth of the screen height; for example, 320 gives 53.
        widget.marginBottom = widget.marginTop = GameGraphics.screenHeight / 6;
        // Layout is done before the widget is pushed onto the display.
        widget.relayout(false);
        HG.pushScreen(widget);
        return widget;
    }
}
