package net.dorranex.android;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorranex.android.core.GatewayClient;
import net.dorranex.android.core.GatewayUrl;
import net.dorranex.android.core.Profile;
import net.dorranex.android.core.RunController;
import net.dorranex.android.store.KeyVault;
import net.dorranex.android.store.ProfileStore;
import net.dorranex.android.store.RunStore;
import net.dorranex.android.ui.AppLockCoordinator;

/**
 * Minimal service container. Gateway clients are profile-specific; a profile switch detaches the
 * previous controller and creates a new one on that profile's run journal view.
 */
public final class DorraNexApp extends Application {
  private ProfileStore profiles;
  private RunStore runs;
  private ExecutorService executor;
  private Gateway gateway;

  @Override
  public void onCreate() {
    super.onCreate();
    profiles = new ProfileStore(this, new KeyVault());
    runs = new RunStore(this);
    // This one pool is passed to every RunController built in gateway().
    executor = Executors.newCachedThreadPool();
    registerActivityLifecycleCallbacks(new AppLockCoordinator(this));
  }

  /** Profile and credential store. */
  public ProfileStore profiles() {
    return profiles;
  }

  /** Run journal store. */
  public RunStore runs() {
    return runs;
  }

  public ExecutorService executor() {
    return executor;
  }

  /** Drops the cached gateway and detaches its controller. */
  public synchronized void invalidateGateway() {
    if (gateway != null) gateway.controller.detach();
    gateway = null;
  }

  /**
   * Returns the gateway for the active profile, or null if none is active. Recreated when the
   * profile id, key envelope or URL changes.
   */
  public synchronized Gateway gateway() throws KeyVault.VaultException, GatewayUrl.InvalidUrlException {
    Profile active = profiles.active();
    // With no active profile, null is returned and any cached gateway is left as it is.
    if (active == null) return null;
    // The cached gateway is reused only while profile id, key envelope and URL all still match;
    // any change to one of them rebuilds the client with the current API key.
    if (gateway != null
        && gateway.profile.id.equals(active.id)
        && gateway.profile.keyEnvelope.equals(active.keyEnvelope)
        && gateway.profile.url.equals(active.url)) return gateway;
    // The old controller is detached before a new one is built for the changed profile.
    if (gateway != null) gateway.controller.detach();
    GatewayUrl url = GatewayUrl.parse(active.url);
    GatewayClient client = new GatewayClient(url, profiles.apiKey(active));
    RunController controller = new RunController(client, runs.forProfile(active.id), executor, null);
    gateway = new Gateway(active, url, client, controller);
    return gateway;
  }

  /** Immutable service snapshot for one selected gateway. */
  public static final class Gateway {
    public final Profile profile;
    public final GatewayUrl url;
    public final GatewayClient client;
    public final RunController controller;

    Gateway(Profile profile, GatewayUrl url, GatewayClient client, RunController controller) {
      this.profile = profile;
      this.url = url;
      this.client = client;
      this.controller = controller;
    }
  }
}
