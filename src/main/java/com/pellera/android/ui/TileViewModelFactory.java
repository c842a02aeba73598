package com.pellera.android.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.pellera.android.data.TileDataSource;
import com.pellera.android.data.TileRepository;

/*
This class creates the TileViewModel, which routes the info table data request to the TileRepository
*/

public final class TileViewModelFactory implements ViewModelProvider.Factory {
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts TileViewModel or any supertype of it, so the unchecked cast to
        // T holds. Any other requested class fails below.
        if (modelClass.isAssignableFrom(TileViewModel.class)) {
            //noinspection unchecked
            return (T) new TileViewModel(
                    new TileRepository(new TileDataSource())
            );
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
