// Stand-in for Minecraft's EditBox: a one-line text field with a length limit, a hint shown while
// empty and a responder told of every change; Backspace deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
        // Always drops the last character, since this stub keeps no cursor or selection;
        // Minecraft's EditBox deletes at the cursor.
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected String kind() {
        return "field";
    }

    @Override
    public String toString() {
        return super.toString() + (value.isEmpty() ? " hint \"" + hint.getString() + "\"" : " value \"" + value + "\"");
    }
}
