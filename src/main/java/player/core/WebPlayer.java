package player.core;

/**
 * A view that shows a document or PPT page.
 */
public interface WebPlayer {
}
