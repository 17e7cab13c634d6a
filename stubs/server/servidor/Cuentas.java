package servidor;

class Cuentas {
    static void registrar(Servidor s) {
    }
}
