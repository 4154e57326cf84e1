#!/usr/bin/env bash
# Sustituto de la autoridad certificadora del SAT: emite un certificado (CSD o FIEL) firmado por
# la AC intermedia sustituta, como los emite el SAT, con su llave privada encriptada. Solo para pruebas.
# Uso: bash stubs/certificadosat/emite.sh csd|fiel RFC NUMERO(20 digitos) CONTRASENA SALIDA [NOMBRE]
# Escribe SALIDA.cer (DER) y SALIDA.key (DER PKCS#8 encriptado con CONTRASENA).
set -euo pipefail
[ $# -ge 5 ] || { sed -n 4,5p "$0"; exit 2; }
tipo=$1 rfc=$2 numero=$3 contrasena=$4 salida=$5 nombre=${6:-CONTRIBUYENTE DE PRUEBA}
aqui=$(cd "$(dirname "$0")" && pwd)
int="$aqui/../../src/main/resources/renrivik/lectorcerts/certificadosat/int.cer"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
if [ "$tipo" = csd ]; then
    sujeto="/CN=$nombre/x500UniqueIdentifier=$rfc/OU=Sucursal 1"; uso=digitalSignature,nonRepudiation
else
    sujeto="/CN=$nombre/x500UniqueIdentifier=$rfc"; uso=digitalSignature,nonRepudiation,dataEncipherment,keyAgreement
fi
openssl req -new -newkey rsa:2048 -nodes -keyout "$tmp/llave.pem" -subj "$sujeto" -out "$tmp/sol.csr" 2>/dev/null
printf 'keyUsage=critical,%s\nbasicConstraints=critical,CA:false\n' "$uso" > "$tmp/ext"
# el numero de certificado se guarda como el hexadecimal de sus digitos ASCII
serie=$(printf %s "$numero" | od -An -tx1 | tr -d ' \n')
openssl x509 -req -in "$tmp/sol.csr" -CA "$int" -CAkey "$aqui/intermedio.key" -set_serial "0x$serie" \
    -days 1461 -sha256 -extfile "$tmp/ext" -outform DER -out "$salida.cer" 2>/dev/null
openssl pkcs8 -topk8 -v2 des3 -v2prf hmacWithSHA1 -in "$tmp/llave.pem" -outform DER \
    -passout "pass:$contrasena" -out "$salida.key"
