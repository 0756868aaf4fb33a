// Stand-in for Minecraft's SignBlockEntity: see README. Only its front side is kept.
package net.minecraft;

import java.util.function.UnaryOperator;

public class class_2625 extends class_2586 {

    private static final class_2561 EMPTY = class_2561.method_43470("");

    public class_8242 frontText = new class_8242(EMPTY, EMPTY, EMPTY, EMPTY);

    public class_2625(class_2338 pos) { super(pos); }

    public boolean method_49841(UnaryOperator<class_8242> change, boolean front) {
        if (front) frontText = change.apply(frontText);
        return front;
    }
}
