package com.syrevan.FMFitnessMove.library;

// DinamicFilterDialog's filters tell of a chosen filter type through FilterInterface
public class CustomHorizontalFilterAdapter {

    public interface FilterInterface {
        void onFilterClick(TipoFiltros tipoFiltros);
    }
}
