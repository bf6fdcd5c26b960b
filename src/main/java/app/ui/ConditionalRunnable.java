package app.ui;

public final class ConditionalRunnable implements Runnable {
  // Libère l'action en attente si c'est encore elle, puis n'exécute la suite que si la session
  // est toujours la session courante.
  public final PlayerController target;
  public final Runnable[] actions;
  public final long timeout;
  public final Runnable fallback;

  public ConditionalRunnable(PlayerController target, Runnable[] pendingBox, long session, Runnable uiAction) {
    this.target = target;
    this.actions = pendingBox;
    this.timeout = session;
    this.fallback = uiAction;
  }

  @Override
  public void run() {
    // Compared by identity, so a newer pending action put in place since then is not cleared.
    if (target.pendingAction == actions[0]) target.pendingAction = null;
    // timeout holds the session this action belongs to, and stale sessions skip the action.
    if (target.isLoadCurrent(timeout)) fallback.run();
  }
}
