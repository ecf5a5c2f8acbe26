/*
 * Holds one order line as plain strings that NomAdapter shows in a table row; Plan and Fact stay
 * text and are parsed to numbers only when a row is drawn, while isSelected and swipeState keep
 * per-row display state on the item itself, so a recycled row view gets it back on the next bind.
 */
package com.example.test_dezign.Nom;

import java.util.HashMap;
import java.util.Map;

public class Nom {
    public String GUID;   // GUID
    public String Nom;     // Номенклатура
    public String NomArt;    // Артикул
    public String Cell;   // Ячейка
    public String Plan;      // Количество План
    public String Fact = "0";      // Количество Факт
    public Map<String, Double> picked = new HashMap<>(); // Отобрано из каждой ячейки

    public boolean isSelected = false;

    /**
     * NomAdapter treats any value other than 1 or 2 the same as 0.
     */
    public int swipeState = 0; // 0: по умолчанию, 1: смещено вправо, 2: смещено влево

    public Nom(String GUID, String Nom,String NomArt, String  Cell,String Plan, String Fact) {
        this.GUID = GUID;
        this.Nom = Nom;
        this.NomArt = NomArt;
        this.Cell = Cell;
        this.Plan = Plan;
        this.Fact = Fact;
    }

    public String getGUID(){
        return GUID;
    }

    public String getNom(){
        return Nom;
    }

    public String getNomArt(){
        return NomArt;
    }

    public String getCell(){
        return Cell;
    }

    public String getPlan(){
        return Plan;
    }

    public String getFact(){
        return Fact;
    }
}
