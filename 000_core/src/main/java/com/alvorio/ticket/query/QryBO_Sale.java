package com.alvorio.ticket.query;

/**
 * The sale (reservation) search of the back office: the fields a search can select and sort by.
 */
public class QryBO_Sale {

    /** Selectable and sortable fields of a sale. */
    public enum Sel {
        SaleId, SaleCode, SaleDateTime, SaleStatus, AccountName, TotalAmount, PaidAmount
    }
}
