/*
 * Holds one stored card's fields as strings set one at a time, and maps the brand text to a card
 * kind whose drawable the card list shows; getType returns the raw brand text, not the type field.
 */
package com.renlano;

public class CCard {

    private String token;
    private String type;
    private String brand;
    private String number;
    private String name;
    private String idtarjeta;
    private String cardType="";
    private String status;
    private String bin;

    CCard() { this.brand = "";}

    public void setBin(String s)
    {
        this.bin = s;
    }

    public void setIdTarjeta(String s)
    {
        this.idtarjeta = s;
    }

    public void setStatus(String s)
    {
        this.status = s;
    }

    public void setToken(String s)
    {
        this.token = s;
    }

    public void setHolderName(String s)
    {
        this.name=s;
    }

    public void setNumber(String s)
    {
        this.number=s;
    }

    public void setType(String s)
    {
        this.type=s;
    }

    /**
     * Keeps the raw text as the brand and matches case-sensitively, Mastercard first: "Mastercard
     * Debit" gives "mastercard", while "VISA" matches neither and leaves cardType as it was.
     */
    public void setCardType(String s)
    {

        this.brand=s;

        if(s.contains("Mastercard"))
        {
            this.cardType = "mastercard";
        }
        else if(s.contains("Visa"))
        {
            this.cardType = "visa";
        }

    }

    public String getStatus() {return status;}
    public String getToken() { return token; }
    public String getType() { return brand; }
    public String getLast4() { return number; }
    public String getHolderName() { return name; }
    public String getIdTarjeta() { return this.idtarjeta; }


    /**
     * Returns -1 when no brand was matched, for example before setCardType is called, since
     * cardType starts empty.
     */
    public int getDrawableBrand()
    {

        int res = -1;
        if(this.cardType.equals("mastercard"))
        {
            res = R.drawable.icono_31_mc;
        }
        else if(this.cardType.equals("visa"))
        {
            res = R.drawable.icono_31_vi;
        }

        return res;
    }

}
