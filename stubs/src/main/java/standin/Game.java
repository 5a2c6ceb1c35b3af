/*
 * The stand-in game: a launcher and console in place of the real game. It reads fabric.mod.json
 * from the classpath and makes its entrypoints once per JVM (each main entrypoint's onInitialize,
 * then each client entrypoint's onInitializeClient), then starts an integrated server (overworld
 * and the nether) with one player (permission level 4, overworld, 0 64 0, survival). The voicechat
 * plugins are initialized with a fresh VoiceChatHost, commands are registered, the creative tabs
 * are filled, the started event fires, the player's client connects (standin.Client), then the
 * join event fires. Console lines (standard input for main, run(line) for tests) drive it:
 * commands, player moves, placing, using and breaking blocks, ticks, looks and the client verbs
 * (screens, keys, HUD, renderers, tints). Server-to-client packets are delivered at the end of each
 * line, and within tick between the server tick and the client tick. Everything printed (chat,
 * overlay, log lines, replies) goes to standard output, and run returns it.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Game {
    private static final String USAGE = "Verbes: /commande, console /commande, op N, tp X Y Z [YAW PITCH] [DIM], "
            + "sneak on|off, place ID X Y Z [FACE], use X Y Z, break X Y Z, tick [N], wait MS, look X Y Z, inv, svc, "
            + "screen, click TEXTE, mouse X Y [BOUTON], drag X1 Y1 X2 Y2, type TEXTE, key NOM, press TOUCHE [ctrl|shift|alt], "
            + "hud, render X Y Z, tint X Y Z, quit";
    private static List<VoicechatPlugin> plugins;

    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final ServerPlayer player;
    private final VoiceChatHost voice = new VoiceChatHost();
    private final Client client;
    private boolean stopped;

    private Game(Path configDir) {
        FabricLoader.getInstance().setConfigDir(configDir);
        loadMods();
        server = new MinecraftServer();
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        player = new ServerPlayer(server, overworld, UUID.nameUUIDFromBytes("Joueur".getBytes(StandardCharsets.UTF_8)), "Joueur", 4);
        player.moveTo(overworld, new Vec3(0, 64, 0), 0, 0);
        // Only initialize is called on each plugin. Simple Voice Chat also calls a plugin's
        // registerEvents, so no event handler a plugin would register there ever fires here.
        for (VoicechatPlugin plugin : plugins) plugin.initialize(voice);
        CommandBuildContext context = new CommandBuildContext() {};
        for (CommandRegistrationCallback c : CommandRegistrationCallback.EVENT.listeners()) {
            c.register(commands.getDispatcher(), context, Commands.CommandSelection.INTEGRATED);
        }
        fillCreativeTabs();
        // Only SERVER_STARTED fires at start. Fabric fires SERVER_STARTING before it, and
        // listeners of that event never run here.
        for (ServerLifecycleEvents.ServerStarted l : ServerLifecycleEvents.SERVER_STARTED.listeners()) l.onServerStarted(server);
        server.getPlayerList().getPlayers().add(player);
        client = new Client(server, player);
        PacketSender sender = new PacketSender() {};
        // Only JOIN fires when the player connects. Fabric fires ServerPlayConnectionEvents.INIT
        // before it, and no INIT listener is called here.
        for (ServerPlayConnectionEvents.Join l : ServerPlayConnectionEvents.JOIN.listeners()) {
            l.onPlayReady(new ServerGamePacketListenerImpl(player), sender, server);
        }
        client.deliver();
        System.out.println("[jeu] Serveur integre demarre (minecraft:overworld, minecraft:the_nether); "
                + "Joueur connecte, niveau 4, en 0 64 0");
    }

    /** Starts a game whose config directory is configDir (the mods load on the first start only). */
    public static Game start(Path configDir) {
        return new Game(configDir);
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    public VoiceChatHost voice() { return voice; }

    /** The client side: its levels, packet delivery and the client verbs. */
    public Client client() { return client; }

    public Minecraft minecraft() { return client.minecraft(); }


    public boolean stopped() { return stopped; }

    /** Stops the server (stopping event); later lines are ignored. */
    public void quit() {
        if (stopped) return;
        stopped = true;
        client.disconnect();
        // Only SERVER_STOPPING fires when stopping. Fabric follows it with SERVER_STOPPED, which
        // never fires here.
        for (ServerLifecycleEvents.ServerStopping l : ServerLifecycleEvents.SERVER_STOPPING.listeners()) l.onServerStopping(server);
        System.out.println("[jeu] Serveur arrete");
    }

    /** Plays one console line, then delivers the packets it sent to the client; returns what was printed meanwhile. */
    public String run(String line) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (captured) { captured.write(b); }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (captured) { captured.write(b, off, len); }
            }
        }, true, StandardCharsets.UTF_8);
        System.setOut(tee);
        try {
            perform(line.strip());
            if (!stopped) {
                client.sync();
                client.deliver();
            }
        } catch (RuntimeException e) {
            System.out.println("[exception] " + e);
            for (StackTraceElement el : e.getStackTrace()) System.out.println("    at " + el);
        } finally {
            tee.flush();
            System.setOut(original);
        }
        synchronized (captured) {
            return captured.toString(StandardCharsets.UTF_8);
        }
    }

    private void perform(String line) {
        if (stopped || line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            commands.performPrefixedCommand(new CommandSourceStack(server, player, player.permissionLevel()), line);
            return;
        }
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "console" -> {
                    String command = line.substring("console".length()).strip();
                    if (!command.startsWith("/")) throw new BadLine();
                    commands.performPrefixedCommand(new CommandSourceStack(server, null, 4), command);
                }
                case "op" -> {
                    player.setPermissionLevel(integer(a, 1));
                    say("Joueur au niveau de permission " + player.permissionLevel());
                }
                case "tp" -> teleport(a);
                case "sneak" -> {
                    if (!arg(a, 1).equals("on") && !a[1].equals("off")) throw new BadLine();
                    player.setShiftKeyDown(a[1].equals("on"));
                    say(player.isShiftKeyDown() ? "Joueur accroupi" : "Joueur debout");
                }
                case "place" -> place(arg(a, 1), pos(a, 2), a.length > 5 ? face(a[5]) : Direction.UP);
                case "use" -> use(pos(a, 1));
                case "break" -> breakBlock(pos(a, 1));
                case "tick" -> {
                    int n = a.length > 1 ? integer(a, 1) : 1;
                    for (int i = 0; i < n; i++) {
                        server.tickServer();
                        client.sync();
                        client.deliver();
                        client.tick();
                    }
                    say(n + " tick(s); temps de jeu " + player.level().getGameTime());
                }
                case "wait" -> {
                    long ms = integer(a, 1);
                    try {
                        Thread.sleep(ms);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    say(ms + " ms ecoulees");
                }
                case "look" -> look(pos(a, 1));
                case "inv" -> inventory();
                case "svc" -> voice.describe().forEach(l -> System.out.println("[svc] " + l));
                case "screen" -> client.screen();
                case "click" -> client.click(rest(line, "click"));
                case "mouse" -> client.mouse(decimal(a, 1), decimal(a, 2), a.length > 3 ? integer(a, 3) : 0, true);
                case "drag" -> client.drag(decimal(a, 1), decimal(a, 2), decimal(a, 3), decimal(a, 4));
                case "type" -> client.type(rest(line, "type"));
                case "key" -> client.key(arg(a, 1));
                case "press" -> {
                    if (a.length > 2 && !Client.isModifier(a[2])) throw new BadLine();
                    client.press(arg(a, 1), a.length > 2 ? a[2] : null);
                }
                case "hud" -> client.hud();
                case "render" -> client.render(pos(a, 1));
                case "tint" -> client.tint(pos(a, 1));
                case "quit" -> quit();
                default -> say("Verbe inconnu: " + a[0] + ". " + USAGE);
            }
        } catch (BadLine e) {
            say("Ligne invalide: " + line + ". " + USAGE);
        }
    }

    private static void say(String text) {
        System.out.println("[jeu] " + text);
    }

    /** A console line that does not parse. */
    private static final class BadLine extends RuntimeException {}

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new BadLine();
        return a[i];
    }

    /** The line after its verb and one space (spaces kept); an empty rest does not parse. */
    private static String rest(String line, String verb) {
        if (line.length() <= verb.length() + 1) throw new BadLine();
        return line.substring(verb.length() + 1);
    }

    private static int integer(String[] a, int i) {
        try {
            return Integer.parseInt(arg(a, i));
        } catch (NumberFormatException e) {
            throw new BadLine();
        }
    }

    private static double decimal(String[] a, int i) {
        try {
            return Double.parseDouble(arg(a, i));
        } catch (NumberFormatException e) {
            throw new BadLine();
        }
    }

    private static Direction face(String name) {
        for (Direction d : Direction.values()) if (d.name().equalsIgnoreCase(name)) return d;
        throw new BadLine();
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(integer(a, from), integer(a, from + 1), integer(a, from + 2));
    }

    static String id(Block block) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
    }

    static String at(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private void teleport(String[] a) {
        Vec3 to = new Vec3(decimal(a, 1), decimal(a, 2), decimal(a, 3));
        float yaw = player.getYRot(), pitch = player.getXRot();
        String dim = a.length == 5 ? a[4] : a.length > 6 ? a[6] : null;
        if (a.length >= 6) {
            yaw = (float) decimal(a, 4);
            pitch = (float) decimal(a, 5);
        }
        ServerLevel level = dim == null ? player.level()
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim)));
        if (level == null) {
            say("Dimension inconnue: " + dim);
            return;
        }
        player.moveTo(level, to, yaw, pitch);
        say("Joueur en " + to.x + " " + to.y + " " + to.z + " (yaw " + yaw + ", pitch " + pitch + ") dans "
                + level.dimension().identifier());
    }

    /** A right-click with the block item on face `face` of the neighbour, placing at pos. */
    private void place(String itemId, BlockPos pos, Direction face) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        if (!(item instanceof BlockItem blockItem)) {
            say("Pas un objet de bloc: " + itemId);
            return;
        }
        ServerLevel level = player.level();
        BlockState current = level.getBlockState(pos);
        if (!current.getBlock().properties().isReplaceable()) {
            say("Place occupee en " + at(pos) + " par " + id(current.getBlock()));
            return;
        }
        ItemStack stack = new ItemStack(blockItem);
        Block block = blockItem.getBlock();
        BlockState state = block.getStateForPlacement(new BlockPlaceContext(level, player, pos, face));
        if (state == null || !state.canSurvive(level, pos)) {
            say("Pose refusee par " + itemId + " en " + at(pos));
            return;
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        boolean taken = !player.isCreative() && player.getInventory().removeOne(blockItem);
        say(itemId + " pose en " + at(pos) + " (face " + face.name().toLowerCase(Locale.ROOT) + ")"
                + (taken ? ", 1 pris dans l'inventaire" : ", hors inventaire"));
    }

    private void use(BlockPos pos) {
        ServerLevel level = player.level();
        Vec3 center = Vec3.atCenterOf(pos);
        // The ray always starts 1.62 above the feet, the standing eye height, even while sneaking.
        // The game uses a lower eye height for a crouching player.
        BlockHitResult hit = level.clip(new ClipContext(player.position().add(0, 1.62, 0), center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // When the ray misses, or hits another block, a hit on the top face at the block's center
        // is made up. The block is then used even when it is out of sight, which the game does not
        // allow.
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)) hit = new BlockHitResult(center, Direction.UP, pos);
        BlockState state = level.getBlockState(pos);
        String click = "Clic droit sur " + id(state.getBlock()) + " en " + at(pos) + ": ";
        InteractionResult early = client.use(hit);
        if (early == InteractionResult.FAIL) {
            say(click + "FAIL cote client (UseBlockCallback), rien envoye au serveur");
            return;
        }
        if (early != InteractionResult.PASS) click += early + " cote client (UseBlockCallback), ";
        // The click reaches the server: the callbacks fire again there, and the block's use runs only if all pass.
        InteractionResult served = Client.fireUse(player, level, hit);
        if (served != InteractionResult.PASS) {
            say(click + served + " cote serveur (UseBlockCallback)");
            return;
        }
        say(click + state.useWithoutItem(level, player, hit));
    }

    /** Survival break, in the game's order: remove, destroy, then playerDestroy. */
    private void breakBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (state.isAir()) {
            say("Rien a casser en " + at(pos));
            return;
        }
        // Unbreakable blocks are refused here even in creative mode. The game lets a creative
        // player break them.
        if (block.properties().destroyTime() < 0) {
            say(id(block) + " est incassable");
            return;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // Block.playerWillDestroy is never called here. The game calls it on the block before
        // removing it.
        if (!level.removeBlock(pos, false)) return;
        block.destroy(level, pos, state);
        if (!player.isCreative()) block.playerDestroy(level, player, pos, state, entity, ItemStack.EMPTY);
        say(id(block) + " casse en " + at(pos));
    }

    private void look(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        System.out.println("[look] " + at(pos) + " " + id(state.getBlock()) + " " + state.describe()
                + " lumiere " + state.getLightEmission());
        BlockEntity entity = level.getBlockEntity(pos);
        System.out.println("[look] " + (entity == null ? "pas d'entite de bloc"
                : "entite " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()) + " " + entity.saveData()));
    }

    private void inventory() {
        List<ItemStack> items = player.getInventory().getItems();
        boolean empty = true;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            System.out.println("[inv] " + i + ": " + items.get(i));
            empty = false;
        }
        if (empty) System.out.println("[inv] vide");
    }

    private void fillCreativeTabs() {
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            // Each tab is emptied, so it holds only the items its modifyOutput listeners add. In
            // the game the tab's own contents are built first, and the events then change that
            // list.
            tab.getDisplayItems().clear();
            for (CreativeModeTabEvents.ModifyOutput l : CreativeModeTabEvents.modifyOutputEvent(
                    ResourceKey.create(Registries.CREATIVE_MODE_TAB, id)).listeners()) {
                l.modifyOutput(item -> tab.getDisplayItems().add(new ItemStack(item)));
            }
            say("Onglet " + tab.getDisplayName().getString() + " (" + id + "): " + tab.getDisplayItems().size()
                    + " objets, icone " + tab.getIconItem() + ": "
                    + String.join(", ", tab.getDisplayItems().stream().map(s -> String.valueOf(s.getItem())).toList()));
        }
    }

    /** Makes the entrypoints of every fabric.mod.json on the classpath, once per JVM. */
    private static synchronized void loadMods() {
        if (plugins != null) return;
        Blocks.AIR.defaultBlockState();
        List<VoicechatPlugin> found = new ArrayList<>();
        List<ClientModInitializer> clients = new ArrayList<>();
        try {
            for (URL url : Collections.list(Game.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(in).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                // Each mod's main entrypoints run as soon as its fabric.mod.json is read, before
                // the files of later mods on the classpath are even opened. Fabric Loader finds
                // every mod before it runs any entrypoint.
                for (ModInitializer main : entrypoints(entrypoints, "main", ModInitializer.class)) main.onInitialize();
                found.addAll(entrypoints(entrypoints, "voicechat", VoicechatPlugin.class));
                clients.addAll(entrypoints(entrypoints, "client", ClientModInitializer.class));
            }
            for (ClientModInitializer c : clients) c.onInitializeClient();
        } catch (IOException e) {
            throw new IllegalStateException("fabric.mod.json illisible", e);
        }
        plugins = found;
    }

    private static <T> List<T> entrypoints(JsonObject entrypoints, String name, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (entrypoints == null || !entrypoints.has(name)) return out;
        for (JsonElement e : entrypoints.getAsJsonArray(name)) {
            try {
                // Only plain class-name strings are read. Fabric also accepts an entrypoint
                // written as an object with a value and an adapter, or as a Class::member
                // reference. Either form makes this line throw.
                out.add(type.cast(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Entrypoint " + name + " introuvable: " + e.getAsString(), ex);
            }
        }
        return out;
    }

    /** Reads console lines from standard input until quit or the end of input. */
    public static void main(String[] args) throws IOException {
        Game game = start(Path.of("run", "config"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !game.stopped() && (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            game.run(line);
        }
        game.quit();
    }
}
