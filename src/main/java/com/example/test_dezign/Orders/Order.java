package com.example.test_dezign.Orders;

/**
 * Immutable value holder for one document row; all fields are set once in the constructor and only
 * read afterwards, so the adapter can share instances between the full and filtered lists.
 */
public class Order {
    private String GUID;// Уникальный идентификатор документа
    private String number;        // Номер документа
    private String warehouse; // Склад, к которому привязан документ
    private String time;    // Время документа
    private String status;         // Статус документа

    // Конструктор класса Order
    public Order(String GUID, String number, String warehouse, String time, String status) {
        this.GUID = GUID;
        this.number = number;
        this.warehouse = warehouse;
        this.time = time;
        this.status = status;
    }

    // Геттеры для свойств
    public String getGUID() { return GUID; }
    public String getNumber() { return number; }
    public String getWarehouse() { return warehouse; }
    public String getTime() { return time; }
    public String getStatus() { return status; }
}
