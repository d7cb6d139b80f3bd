package com.selnedor.game;

/**
 * Told by GameDataManager after each file it extracts.
 */
public interface IFilesExtractionObserver
{
    void onFileExtracted();
}
