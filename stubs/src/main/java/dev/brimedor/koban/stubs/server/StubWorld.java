// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** The one world, where every player spawns. */
final class StubWorld implements World {
    private final StubServer server;

    StubWorld(StubServer server) { this.server = server; }

    @Override public String getName() { return "world"; }

    @Override public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) here.add(p);
        return here;
    }

    Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
}
