/*
 * The stand-in game's client side: the one connected client (the Minecraft instance) of the server
 * player. It keeps a client level per server dimension, mirrors the server player into the local
 * player, delivers the packets waiting in standin.Net (payloads decoded and handed to the client
 * receivers, block updates applied to the client levels and their block entities), runs client
 * ticks, fires the client's UseBlockCallback, leaves the world (DISCONNECT), and plays the client
 * console verbs: screen, click, mouse, drag, type, key, press, hud, render and tint.
 */
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public final class Client {
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258,
            "backspace", 259, "right", 262, "left", 263, "down", 264, "up", 265, "space", 32);
    private static final Map<String, Integer> MODIFIERS = Map.of("shift", 340, "ctrl", 341, "alt", 342);
    private static final DeltaTracker DELTA = new DeltaTracker() {};

    private final Minecraft minecraft = Minecraft.getInstance();
    private final ServerPlayer serverPlayer;
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();
    private final LocalPlayer player;

    Client(MinecraftServer server, ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        for (ServerLevel level : server.getAllLevels()) levels.put(level.dimension(), new ClientLevel(level.dimension()));
        ClientLevel level = levels.get(serverPlayer.level().dimension());
        player = new LocalPlayer(serverPlayer.getUUID(), serverPlayer.getName().getString(), level);
        minecraft.screen = null;
        minecraft.connect(player, level);
        Net.connect(serverPlayer);
        sync();
    }

    public Minecraft minecraft() { return minecraft; }

    /** The client's copy of a dimension. */
    public ClientLevel level(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** Mirrors the server player (level, position, view, crouching) into the local player. */
    void sync() {
        if (minecraft.player != player) return;
        ClientLevel level = levels.get(serverPlayer.level().dimension());
        player.moveTo(level, serverPlayer.position(), serverPlayer.getYRot(), serverPlayer.getXRot());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        minecraft.level = level;
    }

    /** Delivers every packet waiting in Net, in order, then runs the client's queued tasks. */
    void deliver() {
        for (Net.Packet packet; (packet = Net.poll()) != null; ) {
            if (packet instanceof Net.Payload p) {
                ClientPlayNetworking.receive(minecraft, PayloadTypeRegistry.clientboundPlay().decode(p.type(), p.bytes()));
            } else if (packet instanceof Net.BlockUpdate u) {
                ClientLevel level = levels.get(u.dimension());
                level.setBlock(u.pos(), u.state(), Block.UPDATE_ALL);
                BlockEntity entity = level.getBlockEntity(u.pos());
                if (entity != null && u.data() != null && entity.getType() == u.data().type()) entity.loadData(u.data().tag());
            }
        }
        minecraft.runTasks();
    }

    /** One client tick: every client level (game time, client tickers), then the Minecraft tick. */
    void tick() {
        levels.values().forEach(Level::tick);
        minecraft.tick();
    }

    /** The client side of a right click: UseBlockCallback with the local player and the client level. */
    InteractionResult use(BlockHitResult hit) {
        sync();
        return fireUse(player, minecraft.level, hit);
    }

    /** Fires UseBlockCallback (main hand): the first result that is not PASS, else PASS. */
    static InteractionResult fireUse(Player user, Level level, BlockHitResult hit) {
        for (UseBlockCallback listener : UseBlockCallback.EVENT.listeners()) {
            InteractionResult result = listener.interact(user, level, InteractionHand.MAIN_HAND, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }

    /** Leaves the world: DISCONNECT fires, the open screen goes, then the connection closes. */
    void disconnect() {
        for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            l.onPlayDisconnect(new ClientPacketListener(), minecraft);
        }
        minecraft.setScreen(null);
        Net.connect(null);
        minecraft.player = null;
        minecraft.level = null;
        say("Client deconnecte");
    }

    // ---- console verbs ----

    void screen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[screen] aucun ecran ouvert");
            return;
        }
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " " + quote(screen.getTitle().getString())
                + " " + screen.width + "x" + screen.height + (screen.isPauseScreen() ? ", pause" : ""));
        for (AbstractWidget widget : screen.widgets()) System.out.println("[screen] widget " + describe(widget));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        // The mouse position is fixed at -1, -1 and the partial tick at 0, where the game passes
        // the real cursor position and frame time.
        screen.extractBackground(graphics, -1, -1, 0f);
        screen.extractRenderState(graphics, -1, -1, 0f);
        for (GuiGraphicsExtractor.Text t : graphics.texts()) {
            System.out.println("[screen] texte " + t.x() + " " + t.y() + " " + color(t.color()) + " " + quote(t.text()));
        }
        System.out.println("[screen] " + graphics.rects().size() + " rectangle(s)");
    }

    void click(String label) {
        Screen screen = screen("click");
        if (screen == null) return;
        for (AbstractWidget widget : screen.widgets()) {
            if (widget.active && widget.getMessage().getString().contains(label)) {
                say("Clic sur " + describe(widget));
                mouse(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0, false);
                return;
            }
        }
        say("Aucun widget actif dont le libelle contient " + quote(label));
    }

    void mouse(double x, double y, int button, boolean report) {
        Screen screen = screen("mouse");
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        // The double-click flag is always false and the release follows at once at the same point,
        // unlike the game, which tracks double clicks and releases only when the button comes up.
        boolean taken = screen.mouseClicked(event, false);
        if (minecraft.screen != null) minecraft.screen.mouseReleased(event);
        if (report) say("Souris " + (int) x + " " + (int) y + " bouton " + button + ": " + (taken ? "pris" : "ignore") + after());
    }

    void drag(double x1, double y1, double x2, double y2) {
        Screen screen = screen("drag");
        if (screen == null) return;
        boolean taken = screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
        MouseButtonEvent end = new MouseButtonEvent(x2, y2, 0);
        // One mouseDragged call carries the whole move, whereas the game sends one for each mouse
        // movement while the button is held.
        if (minecraft.screen != null) taken |= minecraft.screen.mouseDragged(end, x2 - x1, y2 - y1);
        if (minecraft.screen != null) taken |= minecraft.screen.mouseReleased(end);
        say("Glisse " + (int) x1 + " " + (int) y1 + " -> " + (int) x2 + " " + (int) y2 + ": " + (taken ? "pris" : "ignore") + after());
    }

    void type(String text) {
        Screen screen = screen("type");
        if (screen == null) return;
        if (!isTextField(screen.getFocused())) {
            for (AbstractWidget widget : screen.widgets()) {
                if (isTextField(widget)) {
                    screen.setFocused(widget);
                    break;
                }
            }
        }
        AbstractWidget field = screen.getFocused();
        if (!isTextField(field)) {
            say("Aucun champ de texte sur l'ecran");
            return;
        }
        for (char c : text.toCharArray()) screen.charTyped(c);
        say(text.length() + " caractere(s) tapes: " + describe(field));
    }

    void key(String name) {
        Screen screen = screen("key");
        if (screen == null) return;
        String lower = name.toLowerCase(Locale.ROOT);
        boolean plain = lower.length() == 1 && Character.isLetterOrDigit(lower.charAt(0));
        Integer code = plain ? Character.toUpperCase(lower.charAt(0)) : KEYS.get(lower);
        if (code == null) {
            say("Touche inconnue: " + name + " (escape, enter, up, down, left, right, backspace, tab, space, lettre ou chiffre)");
            return;
        }
        // The scancode and modifiers are always 0; letters, digits and space then also get a
        // charTyped, as the game follows the key event of a printable key with a character event.
        boolean taken = screen.keyPressed(new KeyEvent(code, 0, 0));
        if ((plain || code == 32) && minecraft.screen != null) taken |= minecraft.screen.charTyped(plain ? lower.charAt(0) : ' ');
        say("Touche " + lower + ": " + (taken ? "prise" : "ignoree") + after());
    }

    /** Presses a key mapping by its name (or its last part), holding modifier (or none) until the next client tick. */
    void press(String name, String modifier) {
        KeyMapping mapping = null;
        for (KeyMapping m : KeyMappingHelper.mappings()) {
            if (m.getName().equals(name) || m.getName().endsWith("." + name)) {
                mapping = m;
                break;
            }
        }
        if (mapping == null) {
            StringJoiner names = new StringJoiner(", ");
            KeyMappingHelper.mappings().forEach(m -> names.add(m.getName()));
            say("Touche inconnue: " + name + ". Touches: " + names);
            return;
        }
        if (modifier != null) minecraft.getWindow().holdKey(MODIFIERS.get(modifier));
        mapping.click();
        say("Touche " + mapping.getName() + " (" + mapping.getTranslatedKeyMessage().getString() + ") pressee"
                + (modifier == null ? "" : " avec " + modifier) + ", traitee au prochain tick client");
    }

    static boolean isModifier(String name) { return MODIFIERS.containsKey(name); }

    void hud() {
        for (Map.Entry<Identifier, HudElement> layer : HudElementRegistry.elements().entrySet()) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            // Each layer draws into its own fresh extractor, whereas the game draws every layer in
            // sequence onto one shared GuiGraphics.
            layer.getValue().render(graphics, DELTA);
            String id = "[hud] " + layer.getKey() + ": ";
            if (graphics.texts().isEmpty() && graphics.rects().isEmpty()) System.out.println(id + "rien");
            for (GuiGraphicsExtractor.Rect r : graphics.rects()) {
                System.out.println(id + (r.kind().equals("fill") ? "rectangle " : "cadre ") + r.x1() + " " + r.y1() + " "
                        + r.x2() + " " + r.y2() + " " + color(r.color()));
            }
            for (GuiGraphicsExtractor.Text t : graphics.texts()) {
                System.out.println(id + "texte " + t.x() + " " + t.y() + " " + color(t.color()) + " " + quote(t.text()));
            }
        }
    }

    void render(BlockPos pos) {
        ClientLevel level = minecraft.level;
        BlockEntity entity = level.getBlockEntity(pos);
        String where = "[render] " + Game.at(pos) + " " + Game.id(level.getBlockState(pos).getBlock());
        if (entity == null) {
            System.out.println(where + ": pas d'entite de bloc cote client");
            return;
        }
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = BlockEntityRendererRegistry.renderer(entity.getType());
        if (renderer == null) {
            System.out.println(where + ": aucun rendu enregistre pour cette entite de bloc");
            return;
        }
        BlockEntityRenderState state = renderer.createRenderState();
        // Partial tick 0 and no crumbling overlay are passed, where the game gives the frame's
        // partial tick and the block's breaking progress.
        renderer.extractRenderState(entity, state, 0f, minecraft.gameRenderer.getMainCamera().position(), null);
        List<Geometry> submitted = new ArrayList<>();
        SubmitNodeCollector collector = (poseStack, type, geometry) -> {
            Geometry node = new Geometry(type);
            geometry.render(poseStack.last(), node);
            submitted.add(node);
        };
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        System.out.println(where + " par " + renderer.getClass().getSimpleName() + ": " + submitted.size() + " soumission(s)");
        for (Geometry node : submitted) System.out.println("[render] " + node);
    }

    void tint(BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        String where = "[tint] " + Game.at(pos) + " " + Game.id(state.getBlock()) + " " + state.describe();
        List<BlockTintSource> sources = BlockColorRegistry.sources(state.getBlock());
        if (sources.isEmpty()) System.out.println(where + ": pas de teinte enregistree");
        for (int i = 0; i < sources.size(); i++) {
            StringJoiner props = new StringJoiner(", ");
            for (Property<?> p : sources.get(i).relevantProperties()) props.add(p.getName());
            System.out.println(where + ": teinte " + i + " " + color(sources.get(i).color(state)) + " (selon " + props + ")");
        }
    }

    // ---- helpers ----

    private Screen screen(String verb) {
        if (minecraft.screen == null) say("Aucun ecran ouvert (" + verb + ")");
        return minecraft.screen;
    }

    private String after() {
        return minecraft.screen == null ? "; ecran ferme" : "; ecran " + minecraft.screen.getClass().getSimpleName();
    }

    private static boolean isTextField(AbstractWidget widget) {
        return widget instanceof EditBox || widget instanceof MultiLineEditBox;
    }

    private static String describe(AbstractWidget w) {
        String out = w.getClass().getSimpleName() + " " + quote(w.getMessage().getString()) + " " + w.getX() + " " + w.getY()
                + " " + w.getWidth() + " " + w.getHeight() + (w.active ? " actif" : " inactif") + (w.isFocused() ? " focus" : "");
        String value = w instanceof EditBox e ? e.getValue() : w instanceof MultiLineEditBox m ? m.getValue() : null;
        if (value == null) return out;
        return out + " valeur (" + value.length() + " car.) " + quote(value.length() > 80 ? value.substring(0, 80) + "..." : value);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String color(int argb) { return String.format("#%08X", argb); }

    private static void say(String text) { System.out.println("[jeu] " + text); }

    /** One submitted geometry node: its render type, vertex count, colours (by count) and bounds. */
    private static final class Geometry implements VertexConsumer {
        private final RenderType type;
        private final Map<Integer, Integer> colors = new LinkedHashMap<>();
        private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        private int vertices;

        Geometry(RenderType type) {
            this.type = type;
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            float[] p = {x, y, z};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            colors.merge(alpha << 24 | red << 16 | green << 8 | blue, 1, Integer::sum);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setOverlay(int overlay) { return this; }

        @Override public VertexConsumer setLight(int light) { return this; }

        @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }

        @Override
        public String toString() {
            StringJoiner out = new StringJoiner(", ");
            colors.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).limit(4)
                    .forEach(e -> out.add(color(e.getKey()) + " x" + e.getValue()));
            if (colors.size() > 4) out.add("+" + (colors.size() - 4) + " autres");
            return type + ": " + vertices + " sommet(s), couleurs " + out + (vertices == 0 ? ""
                    : String.format(Locale.ROOT, ", de (%.2f %.2f %.2f) a (%.2f %.2f %.2f)", min[0], min[1], min[2], max[0], max[1], max[2]));
        }
    }
}
