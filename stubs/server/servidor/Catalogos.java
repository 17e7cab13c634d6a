package servidor;

class Catalogos {
    static void registrar(Servidor s) {
    }
}
