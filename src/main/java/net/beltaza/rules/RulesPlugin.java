/*
 * Runs the rules plugin: start() loads the two menu files, the shared rules.yml, the settings and
 * the books, then opens the consent store and registers listeners, the /rules command and an
 * optional PlaceholderAPI expansion. Rule books come only from rules.yml; when that file is first
 * created, books are copied over from an older menu file, and leftover `books:` sections are
 * reported on every load. buildBooks() checks each book against both menu layouts and publishes an
 * immutable list that the menus read through the accessors. The accept screen runs through
 * plane(), which allows one pending open per player, then accept() or decline(). reload() closes
 * this plugin's menus and repeats the start-up load order.
 */
package net.beltaza.rules;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.rules.lib.config.ConfigFile;
import net.beltaza.rules.lib.gui.Menu;
import net.beltaza.rules.lib.gui.MenuConfig;
import net.beltaza.rules.lib.gui.MenuListener;
import net.beltaza.rules.lib.gui.Menus;
import net.beltaza.rules.lib.platform.Scheduler;
import net.beltaza.rules.lib.sound.Sounds;
import net.beltaza.rules.lib.storage.StorageFactory;
import net.beltaza.rules.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** SKRules - rule books in a chest menu, with an optional accept screen. */
public final class RulesPlugin extends RulesBase {

    private ConfigFile menuFile;
    private ConfigFile confirmFile;
    /** The shared rules.yml - see ConfigFile#shared(). */
    private ConfigFile rulesFile;
    private MenuConfig menuConfig;
    private MenuConfig confirmConfig;
    /**
     * Starts as an empty list so books() and totalRules() work before buildBooks() runs; it is
     * always replaced as a whole by an immutable copy, never changed in place.
     */
    private List<RuleBook> books = List.of();

    private ConsentStore consent;
    private Sounds sounds;

    private String usePermission = "skrules.use";
    private String othersPermission = "skrules.others";
    private String reloadPermission = "skrules.reload";
    private String resetPermission = "skrules.reset";
    private boolean notifyTarget = true;

    private boolean consentEnabled;
    private int consentVersion = 1;
    private boolean askAgain = true;
    private long delayTicks = 20L;
    private boolean reopenOnClose = true;
    private boolean kickOnDecline = true;
    private List<String> kickScreen = List.of();
    private List<String> acceptCommands = List.of();
    /**
     * Default used until applySettings() reads accept.date-format; leseDatumsformat falls back to
     * the same pattern.
     */
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Set in stop() so no new reopen of the accept screen gets planned while shutting down. */
    private volatile boolean stopping;

    @Override
    protected void start() {
        // Both menu files must be loaded before loadRules(), because the migration reads
        // menuFile.file() and the orphan check reads both menu yamls.
        menuFile = new ConfigFile(this, "menu-rules.yml").load(true);
        confirmFile = new ConfigFile(this, "menu-confirm.yml").load(true);
        loadRules();
        applySettings();
        buildBooks();

        // The store is built after applySettings() and loaded before any listener is registered,
        // so events handled later already find it filled.
        consent = new ConsentStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        consent.load();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);

        RulesCommand rulesCommand = new RulesCommand(this);
        PluginCommand pluginCommand = getCommand("rules");
        // Bukkit's getCommand returns null when plugin.yml does not declare the command; startup
        // then only logs and goes on without /rules.
        if (pluginCommand != null) {
            pluginCommand.setExecutor(rulesCommand);
            pluginCommand.setTabCompleter(rulesCommand);
        } else {
            getLogger().warning("Command /rules is missing from plugin.yml.");
        }

        // The expansion is only attempted when a plugin named PlaceholderAPI is loaded; a false
        // result from register is logged and does not stop startup.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (RulesPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skrules_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getLogger().info("SKRules ready - " + books.size() + " book(s), " + totalRules() + " rules"
                + (consentEnabled ? ", accept screen on." : "."));
    }

    @Override
    protected void stop() {
        // Set before closing the menus, so nothing plans a new reopen while shutting down.
        stopping = true;
        closeOurMenus();
        // consent is null if start() failed before the store was created, so the shutdown call is
        // guarded.
        if (consent != null) consent.shutdown();
    }

    /**
     * Loads the books from the shared rules.yml. When that file did not exist yet, the books are
     * taken over from an older menu file; afterwards leftover `books:` sections are reported.
     */
    private void loadRules() {
        // load() creates rules.yml, so check for it first.
        boolean wasAbsent = !new File(getDataFolder(), "rules.yml").isFile();
        rulesFile = ConfigFile.shared(this, "rules.yml").load(false);

        // Copying only happens when rules.yml was just created, so later edits in rules.yml are
        // never overwritten; the leftover check runs on every load and reload.
        if (wasAbsent) uebernehmeBuecher();
        meldeVerwaisteBuecher();
    }

    /**
     * Copies the `books:` section (and `formatting:`) of the first older menu file that has books into
     * rules.yml: the menu-rules.yml in the data folder, lang/EN/menu-rules.yml or the current menu file.
     */
    private void uebernehmeBuecher() {
        // Candidates are tried in this order; the first one with a non-empty `books:` section is
        // used and the loop returns, so later files are ignored.
        for (File source : new File[]{
                new File(getDataFolder(), "menu-rules.yml"),
                new File(getDataFolder(), "lang/EN/menu-rules.yml"),
                menuFile.file()}) {
            if (!source.isFile()) continue;
            YamlConfiguration legacy = YamlConfiguration.loadConfiguration(source);
            ConfigurationSection books = legacy.getConfigurationSection("books");
            if (books == null || books.getKeys(false).isEmpty()) continue;

            // Books already in the freshly created rules.yml act as the base, and createSection
            // then replaces the whole section. For legacy {a:{name:X}} and existing
            // {a:{name:Y,icon:Z}, b:{...}}, the result is {a:{name:X,icon:Z}} and book b is gone.
            var merged = mischeBuecher(books, rulesFile.yaml().getConfigurationSection("books"));
            rulesFile.yaml().createSection("books", merged);

            if (legacy.isConfigurationSection("formatting")) {
                // formatting is replaced as a whole, not merged like the books.
                rulesFile.yaml().createSection("formatting", alsKarte(legacy.getConfigurationSection("formatting")));
            }
            rulesFile.save();
            getLogger().info("Copied " + merged.size() + " rule book(s) out of " + source.getName()
                    + " into rules.yml - that is where the rules live now, so they survive a change of language.");
            return;
        }
    }

    /**
     * Merges each book of {@code legacy} over the book of the same id in {@code existing}, key by key;
     * the values from {@code legacy} win. Only books present in {@code legacy} end up in the result.
     */
    static Map<String, Object> mischeBuecher(ConfigurationSection legacy, ConfigurationSection existing) {
        // LinkedHashMap keeps the legacy book order, which is the order the books are written and
        // later read back by buildBooks().
        var merged = new LinkedHashMap<String, Object>();
        for (String book : legacy.getKeys(false)) {
            var src = legacy.getConfigurationSection(book);
            if (src == null) continue;
            var mergedBook = new LinkedHashMap<String, Object>();
            var existingBook = existing == null ? null : existing.getConfigurationSection(book);
            if (existingBook != null) mergedBook.putAll(alsKarte(existingBook));
            // Applied after the existing book so legacy values win; the merge is one level deep,
            // so a nested section from legacy replaces the whole nested section of the existing
            // book.
            mergedBook.putAll(alsKarte(src));
            merged.put(book, mergedBook);
        }
        return merged;
    }

    /** Turns a ConfigurationSection into plain maps, recursively. */
    static Map<String, Object> alsKarte(ConfigurationSection sec) {
        var out = new LinkedHashMap<String, Object>();
        for (String key : sec.getKeys(false)) {
            Object v = sec.get(key);
            // Nested sections become maps so createSection can rebuild them and deckungsgleich can
            // compare them as Map; lists and scalars are stored unchanged.
            out.put(key, v instanceof ConfigurationSection s ? alsKarte(s) : v);
        }
        return out;
    }

    /**
     * Warns about a menu file that still has a non-empty `books:` section, unless rules.yml already
     * holds the same books.
     */
    private void meldeVerwaisteBuecher() {
        for (ConfigFile legacyFile : new ConfigFile[]{menuFile, confirmFile}) {
            ConfigurationSection buecher = legacyFile.yaml().getConfigurationSection("books");
            if (buecher == null || buecher.getKeys(false).isEmpty()) continue;
            ConfigurationSection rules = rulesFile.yaml().getConfigurationSection("books");
            // The leftover copy counts as harmless only if every key in it matches rules.yml;
            // extra books in rules.yml do not matter.
            if (rules != null && deckungsgleich(alsKarte(buecher), alsKarte(rules))) continue;
            getLogger().warning(legacyFile.realPath() + " still has a `books:` section. The rules are read from"
                    + " rules.yml now - edit them there, the copy in that file is not used any more.");
        }
    }

    /**
     * Whether every entry of {@code first} is found the same in {@code second}, recursively.
     * Extra keys in {@code second} do not matter.
     */
    static boolean deckungsgleich(Map<?, ?> first, Map<?, ?> second) {
        for (var gruppe : first.entrySet()) {
            Object inZweiter = second.get(gruppe.getKey());
            // A nested map must meet a map with matching content on the other side. For first
            // {a:{n:1}}, second {a:{n:1,m:2}} gives true, while {a:{n:2}} or {a:5} gives false;
            // all other values are compared with Objects.equals.
            if (gruppe.getValue() instanceof Map<?, ?> weitereGruppe) {
                if (!(inZweiter instanceof Map<?, ?> entsprechende && deckungsgleich(weitereGruppe, entsprechende))) return false;
            } else if (!Objects.equals(gruppe.getValue(), inZweiter)) return false;
        }
        return true;
    }

    private void applySettings() {
        ConfigurationSection command = config().yaml().getConfigurationSection("command");
        // When the `command` section is absent, the fields keep whatever values they already hold.
        if (command != null) {
            usePermission = command.getString("permission", "skrules.use");
            othersPermission = command.getString("others-permission", "skrules.others");
            reloadPermission = command.getString("reload-permission", "skrules.reload");
            resetPermission = command.getString("reset-permission", "skrules.reset");
            notifyTarget = command.getBoolean("notify-target", true);
        }

        ConfigurationSection accept = config().yaml().getConfigurationSection("accept");
        if (accept == null) {
            consentEnabled = false;
        } else {
            consentEnabled = accept.getBoolean("enabled", false);
            // Clamped so a configured 0 or -3 becomes version 1; delay-ticks is clamped the same
            // way to at least one tick.
            consentVersion = Math.max(1, accept.getInt("version", 1));
            askAgain = accept.getBoolean("ask-again", true);
            delayTicks = Math.max(1L, accept.getLong("delay-ticks", 20L));
            reopenOnClose = accept.getBoolean("reopen-on-close", true);
            // Any value other than "kick", ignoring case, means a chat note instead of a kick.
            kickOnDecline = "kick".equalsIgnoreCase(accept.getString("on-decline", "kick"));
            // Bukkit's getStringList gives an empty list for a missing key, so no commands or kick
            // lines are used then.
            kickScreen = List.copyOf(accept.getStringList("kick-screen"));
            acceptCommands = List.copyOf(accept.getStringList("commands-on-accept"));
            dateFormat = leseDatumsformat(accept.getString("date-format", "yyyy-MM-dd HH:mm"));
        }

        ConfigurationSection sound = config().yaml().getConfigurationSection("sounds");
        // Sounds is created once and reloaded in place afterwards, so anything that holds it keeps
        // the same instance.
        if (sounds == null) sounds = new Sounds(sound);
        else sounds.reload(sound);
    }

    private void buildBooks() {
        // Both menus read their layout from the same path, menu.layout, each in its own file.
        menuConfig = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        confirmConfig = MenuConfig.load(confirmFile.yaml(), "menu.layout", getLogger());

        // One Formatting from rules.yml is shared by every book.
        RuleBook.Formatting formatting = RuleBook.Formatting.from(rulesFile.yaml().getConfigurationSection("formatting"));
        List<RuleBook> loaded = new ArrayList<>();

        ConfigurationSection booksSection = rulesFile.yaml().getConfigurationSection("books");
        if (booksSection == null) {
            getLogger().warning("rules.yml has no `books:` section - the menu will be empty.");
        } else {
            // Symbols are tracked per build, so the first book with a letter keeps it. With books
            // a:'R' and b:'R', b is skipped and a is shown.
            Set<Character> symbols = new HashSet<>();
            for (String id : booksSection.getKeys(false)) {
                ConfigurationSection section = booksSection.getConfigurationSection(id);
                if (section == null) continue;
                RuleBook book = RuleBook.load(section, id, formatting, getLogger());
                // A null from RuleBook.load is skipped without a further message here.
                if (book == null) continue;
                if (!symbols.add(book.symbol())) {
                    getLogger().warning("Book '" + id + "' reuses symbol '" + book.symbol()
                            + "'. Give it its own letter - skipped for now.");
                    continue;
                }
                // The filler symbol marks every empty slot, so a book using it fills all of them.
                if (book.symbol() == menuConfig.fillerSymbol()) {
                    // Only a warning: unlike a duplicate symbol, the book is still added.
                    getLogger().warning("Book '" + id + "' uses the filler symbol '" + menuConfig.fillerSymbol()
                            + "', so it fills every empty slot. Give it its own letter.");
                }
                // Also only a warning; the book is loaded even though no layout slot will show it.
                if (menuConfig.layout().slotsOf(book.symbol()).isEmpty()
                        && confirmConfig.layout().slotsOf(book.symbol()).isEmpty()) {
                    getLogger().warning("Book '" + id + "' uses symbol '" + book.symbol()
                            + "' which appears in no layout - it will not be shown. Put the letter into"
                            + " menu.layout in menu-rules.yml (and menu-confirm.yml).");
                }
                // A book on a button's slot covers the button, while the click still goes to the button.
                pruefeUeberlagerung(menuConfig, menuFile.path(), book);
                pruefeUeberlagerung(confirmConfig, confirmFile.path(), book);
                loaded.add(book);
            }
        }
        // Published as an immutable copy, so menus that read books() never see a list still being
        // filled.
        books = List.copyOf(loaded);
    }

    /** Warns once if one of the book's slots in the given menu already belongs to a button. */
    private void pruefeUeberlagerung(MenuConfig config, String path, RuleBook book) {
        // Only the first slot that belongs to a button is reported; the return stops further
        // warnings for this menu, while the other menu is checked by its own call.
        for (Integer slot : config.layout().slotsOf(book.symbol())) {
            String action = config.actionAt(slot);
            if (action != null) {
                getLogger().warning("Book '" + book.id() + "' uses symbol '" + book.symbol()
                        + "', which " + path + " already gives to the '" + action
                        + "' button. The book covers it up and the click still belongs to the button -"
                        + " give one of the two another letter.");
                return;
            }
        }
    }

    /** Reloads the configuration, the menu files and the rules, rebuilds the books and returns their count. */
    public int reload() {
        // Menus built from the old books would show stale slots, so close ours first.
        closeOurMenus();
        // Same order as start(): the main config, then the menu files, then rules.yml, because
        // loadRules() needs the menu files and buildBooks() needs the layouts and rules.
        config().load(true);
        menuFile.load(true);
        confirmFile.load(true);
        loadRules();
        applySettings();
        buildBooks();
        // The count is taken after the rebuild, so skipped books are not counted.
        return books.size();
    }

    /** Closes every open menu that belongs to this plugin. */
    private void closeOurMenus() {
        // The predicate keeps inventories of other plugins open; only holders that are a Menu
        // owned by this plugin are closed.
        Menus.closeAll(this,
                holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    }

    // --- opening ---

    /** Opens the browsable rule book. */
    public void openRules(Player player) {
        new RulesMenu(this, player).open();
        playSound(player, "menu-open");
    }

    /** Opens the accept screen immediately. */
    public void openConfirm(Player player) {
        new ConfirmMenu(this, player).open();
        playSound(player, "menu-open");
    }

    /** Opens the accept screen after the configured delay, if the player still has to accept. */
    public void openConfirmDelayed(Player player) {
        // delayTicks is at least 1 after applySettings(), so the open is always planned for a
        // later tick.
        plane(player, delayTicks);
    }

    /** Offers the accept screen again shortly after it was closed, if that is enabled. */
    public void reopenConfirm(Player player) {
        if (!reopenOnClose) return;
        // Fixed short delay of 2 ticks, independent of accept.delay-ticks.
        plane(player, 2L);
    }

    /**
     * Players with an open of the accept screen already planned, so that at most one is pending
     * per player.
     */
    private final Set<UUID> reopenPending = ConcurrentHashMap.newKeySet();

    /** Plans opening the accept screen after {@code ticks}; consent is checked again when the task runs. */
    private void plane(Player player, long ticks) {
        // Checked here and again when the task runs, because the player may accept or leave during
        // the delay.
        if (stopping || !isEnabled() || !needsConsent(player)) return;
        UUID uuid = player.getUniqueId();
        // Set.add returns false when an open is already pending. If a join plans one at 20 ticks
        // and a close asks again at tick 5, the second call does nothing and the first task opens
        // the screen.
        if (!reopenPending.add(uuid)) return;
        // After the delay the work is handed on through Scheduler.atEntity, so the menu is opened
        // on the player's own scheduler.
        Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> {
            try {
                if (player.isOnline() && needsConsent(player)) openConfirm(player);
            } finally {
                // In finally so the pending mark is cleared even when opening throws, letting the
                // next close plan again.
                reopenPending.remove(uuid);
            }
        }), ticks);
    }

    /** Clears any planned reopen for a player who left, so the flag can never linger for a gone player. */
    public void forget(UUID uuid) {
        reopenPending.remove(uuid);
    }

    /**
     * Whether the player still has to accept: only with the accept screen enabled, without the bypass
     * permission and without an acceptance of the current version.
     */
    public boolean needsConsent(Player player) {
        // Checks run from cheapest to the store lookup; a disabled screen or a store not yet
        // created means nobody is asked.
        if (!consentEnabled || consent == null) return false;
        if (player.hasPermission("skrules.bypass")) return false;
        if (consent.accepted(player.getUniqueId(), consentVersion)) return false;
        // With ask-again off, only players who never played before are asked; a returning player
        // without an acceptance of the current version is let through.
        return askAgain || !player.hasPlayedBefore();
    }

    /** Records the acceptance and runs every configured accept command from the console. */
    public void accept(Player player) {
        // Records the current consentVersion, so raising accept.version makes everyone accept
        // again.
        consent.accept(player.getUniqueId(), player.getName(), consentVersion);
        playSound(player, "accept");
        message(player, "accepted", Map.of("player", player.getName()));

        for (String command : acceptCommands) {
            if (command == null || command.isBlank()) continue;
            // A leading slash is removed and the player name is filled in through the "player"
            // variable before the line runs from the console.
            String line = Text.apply(command.startsWith("/") ? command.substring(1) : command,
                    Map.of("player", player.getName()));
            // Each command is dispatched on the global scheduler.
            Scheduler.global(this, () -> getServer().dispatchCommand(getServer().getConsoleSender(), line));
        }
    }

    /** Handles a decline - kick with the configured screen text, or a chat note. */
    public void decline(Player player) {
        playSound(player, "decline");
        if (!kickOnDecline) {
            // The inventory is closed before the note, in both branches.
            player.closeInventory();
            message(player, "declined");
            return;
        }
        player.closeInventory();
        // Kick lines are joined with line breaks; an empty kick-screen list gives an empty kick
        // text.
        String screen = Text.chat(Text.apply(String.join("\n", kickScreen), Map.of("player", player.getName())));
        // The kick runs on the player's scheduler and checks again that the player is still
        // online.
        Scheduler.atEntity(this, player, () -> {
            if (player.isOnline()) player.kickPlayer(screen);
        });
    }

    // --- formatting helper ---

    /** Parses accept.date-format; an invalid pattern is logged and the default pattern is used. */
    private DateTimeFormatter leseDatumsformat(String pattern) {
        try {
            // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern,
            // which is caught below.
            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException e) {
            getLogger().warning("accept.date-format '" + pattern + "' is not a valid date pattern - using"
                    + " yyyy-MM-dd HH:mm.");
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        }
    }

    /** Formats an epoch-millis value with the configured date format. */
    public String formatDate(long epochMillis) {
        // Uses the server's default time zone, so the same stored time shows differently on
        // servers in other zones.
        return dateFormat.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }

    /** Denied: language message plus the denied sound. */
    public void denied(CommandSender sender) {
        tell(sender, "no-permission");
        // Only players hear the denied sound; the console just gets the message.
        if (sender instanceof Player player) playSound(player, "denied");
    }

    public void playSound(Player player, String event) {
        // sounds is null before applySettings() has run once, so calls made that early are
        // ignored.
        if (sounds != null) sounds.play(player, event);
    }

    // --- accessors ---

    public MenuConfig menuConfig() {
        return menuConfig;
    }

    public MenuConfig confirmConfig() {
        return confirmConfig;
    }

    public List<RuleBook> books() {
        return books;
    }

    public int totalRules() {
        int total = 0;
        // Sums ruleCount over the published books, so skipped books add nothing.
        for (RuleBook book : books) total += book.ruleCount();
        return total;
    }

    public ConsentStore consent() {
        return consent;
    }

    public boolean consentEnabled() {
        return consentEnabled;
    }

    public int consentVersion() {
        return consentVersion;
    }

    public boolean allowed(CommandSender sender, String permission) {
        // A null or empty permission string means everyone is allowed.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    public String usePermission() {
        return usePermission;
    }

    public String othersPermission() {
        return othersPermission;
    }

    public String reloadPermission() {
        return reloadPermission;
    }

    public String resetPermission() {
        return resetPermission;
    }

    public boolean notifyTarget() {
        return notifyTarget;
    }

    public void tell(CommandSender sender, String key, Map<String, String> vars) {
        message(sender, key, vars);
    }

    public void tell(CommandSender sender, String key) {
        // Short form of tell with no variables, passing an empty map.
        message(sender, key, Map.of());
    }
}
