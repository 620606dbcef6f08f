<?php
// Stand-in for the firm's server script that receives the files: a POST stores the posted "File"
// part under its file name in the folder UPLOAD_DIR (by default uploads/ beside this script) and
// answers "ok", or "ko" when nothing could be stored; a plain GET lists the files held, then "ok".
// Run: php -S 127.0.0.1:8080 -t stubs, then post to http://127.0.0.1:8080/upload.php
$dir = getenv('UPLOAD_DIR') ?: __DIR__ . '/uploads';
@mkdir($dir);
if ($_SERVER['REQUEST_METHOD'] == 'POST') {
	$file = $_FILES['File'] ?? null;
	echo $file && move_uploaded_file($file['tmp_name'], $dir . '/' . basename(urldecode($file['name']))) ? "ok\n" : "ko\n";
} else {
	foreach (array_diff(scandir($dir), ['.', '..']) as $name) {
		echo "$name\n";
	}
	echo "ok\n";
}
