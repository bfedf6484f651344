/*
 * Implements the playlist adapter's NumberCallback by sending each selected position to the
 * owner's onPlaylistNumberSelected.
 */
package com.dradaria.com;

final class PlaylistNumberSelectListener implements NativePlayerSupport.PlaylistAdapter.NumberCallback {
    private final NativePlayerSupport owner;

    PlaylistNumberSelectListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(int position) {
        owner.onPlaylistNumberSelected(position);
    }
}
