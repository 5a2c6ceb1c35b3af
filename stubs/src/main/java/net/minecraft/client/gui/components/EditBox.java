/*
 * Stand-in for Minecraft's EditBox: a one-line text field of at most maxLength characters (32 until
 * set). While focused, typed characters go in at the cursor; backspace, left and right edit and move
 * it. Every change of value, setValue included, goes to the responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text, Math.min(text.length(), maxLength));
    }

    public String getValue() { return value; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || !active || c < ' ' || value.length() >= maxLength) return false;
        change(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) return false;
        if (event.key() == 259) {
            if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
        } else if (event.isLeft()) {
            cursor = Math.max(0, cursor - 1);
        } else if (event.isRight()) {
            cursor = Math.min(value.length(), cursor + 1);
        } else {
            return false;
        }
        return true;
    }

    private void change(String next, int nextCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = nextCursor;
        if (changed && responder != null) responder.accept(value);
    }
}
