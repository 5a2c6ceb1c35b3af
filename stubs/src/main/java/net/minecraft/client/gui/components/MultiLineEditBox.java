/*
 * Stand-in for Minecraft's MultiLineEditBox: a text area (built by its Builder) holding at most the
 * character limit. While focused, typed characters and enter (a line break) go in at the cursor;
 * backspace deletes before it and the arrows move it (up and down keep the column). Every change
 * of value, setValue included, goes to the value listener.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private int limit = Integer.MAX_VALUE;
    private int cursor;
    private Consumer<String> listener;

    private MultiLineEditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public static Builder builder() { return new Builder(); }

    public void setCharacterLimit(int limit) { this.limit = limit; }

    public void setValueListener(Consumer<String> listener) { this.listener = listener; }

    public void setValue(String text) {
        String next = text.length() > limit ? text.substring(0, limit) : text;
        change(next, next.length());
    }

    public String getValue() { return value; }

    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || c < ' ') return false;
        insert(c);
        return true;
    }

    /**
     * Shift selection, clipboard shortcuts, home and end are not handled here, unlike Minecraft's
     * box.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        int lineStart = value.lastIndexOf('\n', cursor - 1) + 1;
        if (event.key() == 257 || event.key() == 335) {
            insert('\n');
        } else if (event.key() == 259) {
            if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
        } else if (event.isLeft()) {
            cursor = Math.max(0, cursor - 1);
        } else if (event.isRight()) {
            cursor = Math.min(value.length(), cursor + 1);
        } else if (event.isUp() && lineStart > 0) {
            int prevStart = value.lastIndexOf('\n', lineStart - 2) + 1;
            cursor = Math.min(prevStart + cursor - lineStart, lineStart - 1);
        } else if (event.isDown() && value.indexOf('\n', cursor) >= 0) {
            int nextStart = value.indexOf('\n', cursor) + 1;
            int nextEnd = value.indexOf('\n', nextStart);
            cursor = Math.min(nextStart + cursor - lineStart, nextEnd < 0 ? value.length() : nextEnd);
        } else {
            return false;
        }
        return true;
    }

    private void insert(char c) {
        if (value.length() < limit) change(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
    }

    private void change(String next, int nextCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = nextCursor;
        if (changed && listener != null) listener.accept(value);
    }

    public static final class Builder {
        private int x, y;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /**
         * These three setters ignore their value here; Minecraft's builder keeps them for drawing.
         */
        public Builder setShowBackground(boolean show) { return this; }

        public Builder setTextColor(int color) { return this; }

        public Builder setCursorColor(int color) { return this; }

        /**
         * The font is ignored, so nothing wraps to the width: up and down follow line breaks only,
         * not Minecraft's wrapped lines.
         */
        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(x, y, width, height, message);
        }
    }
}
